import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static Image[] images;
    Image backBuffer;
    public static short originX;
    public static short frameCounter;
    public static short frameCounter2;
    public static byte prevScreen;
    public static byte stage;
    public static byte hintCommand;
    public static byte[] state;
    public static byte[] pieceCells;
    public static byte[] counters2;
    public static byte[] actionCodes;
    public static byte[] colorTable;
    public static byte[] bonusTable;
    public static byte[] activeMask;
    /**
     * 8 bytes for each of 23 kinds, 0..22.
     */
    public static byte[] fileBuffer = new byte[184];
    public static byte[] animTable;
    public static byte[] palette;
    public static short[] counters;
    public static String[] labels;
    public static Texts strings;
    protected Menu menu;
    static final byte[][] cache = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null};
    int pendingKey = -1;
    /**
     * Pairs of language code and display name, with codes at even indices.
     */
    public static final String[] languages = {"en", "ENGLISH", "de", "DEUTSCH", "es", "ESPAÑOL", "fr", "FRANÇAIS",
            "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "ČEŠTINA"};

    /**
     * Confirma la letra actual del nombre. Cuando el nombre está completo,
     * inserta el nombre y el puntaje en las tablas de clasificación y las
     * guarda.
     */
    void insertHighScore() {
        Object nothing = null;
        frameCounter = 0;
        // Letter 42 moves the cursor back one slot instead of advancing, never below slot 1.
        if (this.state[30 + this.state[30]] == 42) {
            if (this.state[30] > 1) {
                this.state[30]--;
            }
        } else {
            this.state[30]++;
            // A newly reached slot starts at letter 0. Slot 4 lies past the three letters and is
            // left alone.
            if (this.state[30] < 4) {
                this.state[30 + this.state[30]] = 0;
            }
            // The name is finished after the third letter, or earlier when the letter just
            // confirmed is 43. In that early case the 43 and every later slot up to state[33]
            // become 42.
            if (this.state[30] > 3
                    || this.state[30] > 1
                    && this.state[30 + this.state[30] - 1] == 43) {
                if (this.state[30 + this.state[30] - 1] == 43) {
                    for (int k1 = this.state[30] - 1; k1 < 4; k1++) {
                        this.state[30 + k1] = 42;
                    }
                }
                this.state[30] = 4;
                byte[] board = this.readRecordStore();
                // On a bonus stage the name goes into entry colorTable[50] of colorTable's 10 by 5
                // table, and all 50 bytes are copied to offset 1654 of the record.
                if (this.isBonusStage()) {
                    int bonusBase = 1654;
                    this.colorTable[this.colorTable[50] * 5 + 0] = this.state[31];
                    this.colorTable[this.colorTable[50] * 5 + 1] = this.state[32];
                    this.colorTable[this.colorTable[50] * 5 + 2] = this.state[33];
                    for (int k2 = 49; k2 >= 0; k2--) {
                        board[bonusBase + k2] = this.colorTable[k2];
                    }
                } else {
                    // The high nibble of state[0] picks the score area: 1 for mode 0, 452 for mode
                    // 1, 1003 for any other mode. The low nibble is the number of levels played.
                    int mode = this.state[0] >> 4 & 0xf;
                    int base = 1003;
                    if (mode == 0) {
                        base = 1;
                    }
                    if (mode - 1 == 0) {
                        base = 452;
                    }
                    this.counters[9] = 0;
                    // Each played level has its own table of 10 entries of 5 bytes (three letters,
                    // then a big-endian score) at base + 50 * (level + 1), and the block at base
                    // holds the totals. state[35 + level] is the rank reached on that level; 10 or
                    // more means no entry.
                    for (int k3 = (this.state[0] & 0xf) - 1; k3 >= 0; k3--) {
                        if ((this.state[35 + k3] & 0xff) < 10) {
                            // Entries rank..8 move down one slot, copied from the bottom up so
                            // nothing is overwritten before it moves. The old entry 9 falls off.
                            for (int k4 = 8; k4 >= (this.state[35 + k3] & 0xff); k4--) {
                                for (int k5 = 4; k5 >= 0; k5--) {
                                    board[base + 50 * (k3 + 1) + (k4 + 1) * 5 + k5] = board[base + 50 * (k3 + 1) + k4 * 5 + k5];
                                }
                            }
                            int k4 = this.state[35 + k3] & 0xff;
                            board[base + 50 * (k3 + 1) + k4 * 5 + 0] = this.state[31];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 1] = this.state[32];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 2] = this.state[33];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 3] = this.colorTable[50 + k3 * 2];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 4] = this.colorTable[50 + k3 * 2 + 1];
                        }
                        // Running total of every level score, kept in a short and compared as
                        // unsigned 16 bits below.
                        this.counters[9] += (this.colorTable[50 + k3 * 2] & 0xff) << 8
                                | this.colorTable[50 + k3 * 2 + 1] & 0xff;
                    }
                    // The total is ranked only when the number of levels played equals
                    // dropDelay().
                    if ((this.state[0] & 0xf) == this.dropDelay()) {
                        this.loadScores(this.state[0] >> 4 & 0xf, 0);
                        int rank;
                        // Walks up from entry 9 past every entry whose score is larger than the
                        // total, so the list stays in ascending order and a tie lands after the
                        // existing entry. With scores 100, 200, ... and a total of 150 the loop
                        // stops at entry 0 and the new entry goes in at 1. A total above entry 9
                        // gives rank 10, and nothing is inserted.
                        for (rank = 9; rank >= 0 && ((this.colorTable[5 * rank + 3] & 0xff) << 8 | this.colorTable[5 * rank + 4] & 0xff) > (this.counters[9] & 0xffff); rank--) {
                        }
                        if (++rank < 10) {
                            for (int k4 = 8; k4 >= rank; k4--) {
                                for (int k5 = 4; k5 >= 0; k5--) {
                                    board[base + (k4 + 1) * 5 + k5] = board[base + k4 * 5 + k5];
                                }
                            }
                            board[base + rank * 5 + 0] = this.state[31];
                            board[base + rank * 5 + 1] = this.state[32];
                            board[base + rank * 5 + 2] = this.state[33];
                            board[base + rank * 5 + 3] = (byte) (this.counters[9] >> 8 & 0xff);
                            board[base + rank * 5 + 4] = (byte) (this.counters[9] & 0xff);
                        }
                    }
                }
                // The record is written once, after every table has been updated.
                this.writeSaveRecord(board);
                this.requestScreen(12);
            }
        }
    }

    /**
     * Procesa las teclas durante la entrada del nombre: 13 y 14 cambian la
     * letra actual, 17 la confirma.
     */
    void handleMenuInput3() {
        // Confirming returns at once, so the score list does not scroll on that frame.
        if (this.isSetInOnes(17)) {
            this.menu.setState(3, true);
            this.insertHighScore();
            return;
        }
        if (this.isSetInOnes(13) || this.isSetInHeld(13)) {
            GameScreen.frameCounter = 0;
            // 13 and 14 step the current letter through 0..43 with wrap-around. The held checks
            // make the letter keep changing while the key stays down.
            this.state[30 + this.state[30]]--;
            if (this.state[30 + this.state[30]] < 0) {
                this.state[30 + this.state[30]] = 43;
            }
        } else if (this.isSetInOnes(14) || this.isSetInHeld(14)) {
            GameScreen.frameCounter = 0;
            this.state[30 + this.state[30]]++;
            if (this.state[30 + this.state[30]] > 43) {
                this.state[30 + this.state[30]] = 0;
            }
        }
        this.scrollScores(142);
    }

    /**
     * Dibuja los sprites activos y avanza sus contadores de modo.
     */
    void updateSprites() {
        // Rows are scanned from 4 down, and the first row with a negative kind ends the whole
        // scan, so unused rows must be the highest ones. animTable holds each row's slot count at
        // state[27] * 5 + row and the row's kind 60 bytes further on.
        for (int row = 4; row >= 0; row--) {
            byte kind = GameScreen.animTable[60 + (this.state[27] & 0xff) * 5 + row];
            if (kind < 0) {
                return;
            }
            for (int col = GameScreen.animTable[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                if ((this.activeMask[row] >> col & 1) != 0) {
                    // Each slot has 9 bytes, 6 slots per row: +1 flags (low nibble mode, plus
                    // direction bits 0x10 and 0x20), +2 mode counter, +3/+4 x times 10, +5/+6 y
                    // times 10, +7/+8 x and y speed.
                    int off = row * 9 * 6 + col * 9;
                    int mode = this.bonusTable[off + 1] & 0xf;
                    if (mode == 1 || mode == 2 || mode == 3) {
                        // x is read as signed and y as unsigned 16 bits. Bytes 0x04, 0xB0 give
                        // 1200, drawn at 120.
                        int sx = (this.bonusTable[off + 3] << 8 | this.bonusTable[off + 4] & 0xff) / 10; // Posición x, almacenada multiplicada por 10
                        int sy = (this.bonusTable[off + 5] << 8 & 0xffff | this.bonusTable[off + 6] & 0xff) / 10 - this.scrollPosition(); // Posición y relativa al desplazamiento
                        // While state[18] is 8, every other frame draws 6 pixels higher, the same
                        // shake drawSparkles uses.
                        if (this.state[18] == 8 && (GameScreen.frameCounter2 & 1) == 0) {
                            sy -= 6;
                        }
                        this.queueSprite(kind, mode, sx, sy, this.bonusTable[off + 2] & 0xff, (this.bonusTable[off + 1] & 0x10) != 0); // El último parámetro es si la velocidad x es positiva o negativa
                    }
                    // Stage 15 freezes every mode, but sprites are still drawn above.
                    if (GameScreen.stage != 15) {
                        if (mode == 0) { // Esperando
                            // On stage 5, kinds 20, 14 and 21 stay waiting.
                            if (!this.isBonusType(kind) && !this.isFlagType(kind) || GameScreen.stage != 5) {
                                // A starting wait of 0 wraps the byte, so that slot waits 256
                                // frames.
                                this.bonusTable[off + 2]--; // Cuenta atrás hasta que aparece
                                if (this.bonusTable[off + 2] == 0) {
                                    this.bonusTable[off + 1] &= ~0xf;
                                    this.bonusTable[off + 1] |= 1; // Ahora moviéndose
                                    this.setSpritePosition(kind, off, GameScreen.fileBuffer[kind * 8], GameScreen.fileBuffer[kind * 8 + 0]);
                                    this.initSpriteMotion(kind, off, GameScreen.fileBuffer[kind * 8], GameScreen.fileBuffer[kind * 8 + 0]);
                                }
                            }
                        } else if (mode == 1) { // Moviéndose
                            // The counter also selects frames in queueSprite. For most kinds it
                            // moves by the x speed, so faster sprites animate faster.
                            if (kind == 5) {
                                this.bonusTable[off + 2]++;
                            } else if (kind == 20 || kind == 21) {
                                this.bonusTable[off + 2] += 4;
                            } else {
                                this.bonusTable[off + 2] -= this.bonusTable[off + 7];
                            }
                        } else if (mode == 2) {
                            this.bonusTable[off + 2]++;
                            // Mode 2 lasts 4 frames before moving resumes with the counter reset.
                            if (this.bonusTable[off + 2] - 3 > 0) {
                                this.bonusTable[off + 1] &= ~0xf;
                                this.bonusTable[off + 1] |= 1; // Ahora moviéndose
                                this.bonusTable[off + 2] = 0;
                                this.bonusTable[off + 1] &= ~0x10;
                                if ((this.bonusTable[off + 1] & 0x10) == 0) {
                                    this.bonusTable[off + 7] = GameScreen.fileBuffer[kind * 8 + 2]; // Velocidad x desde la tabla
                                    this.bonusTable[off + 1] |= 0x10; // Velocidad x positiva
                                } else {
                                    this.bonusTable[off + 7] = (byte) -GameScreen.fileBuffer[kind * 8 + 2]; // Velocidad x desde la tabla
                                }
                            }
                        } else if (mode == 3) {
                            this.bonusTable[off + 2]++;
                            if ((this.bonusTable[off + 2] & 1) == 0) { // Cada 2 fotogramas la velocidad x se acerca a 0
                                if (this.bonusTable[off + 7] < 0) {
                                    this.bonusTable[off + 7]++;
                                } else if (this.bonusTable[off + 7] > 0) {
                                    this.bonusTable[off + 7]--;
                                }
                            }
                            // Mode 3 lasts 64 frames, with the x speed decaying one step every
                            // second frame.
                            if (this.bonusTable[off + 2] - 64 >= 0) {
                                this.bonusTable[off + 1] &= ~0xf;
                                this.bonusTable[off + 1] |= 1; // Ahora moviéndose
                                this.bonusTable[off + 2] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dibuja un sprite en el juego.
     *
     * @param mode 1, 2 o 3; otros modos no se dibujan
     */
    void queueSprite(int kind, int mode, int x, int y, int flags, boolean flipped) {
        // fileBuffer holds 8 bytes per kind: width, height, x speed, y speed, then the base frame
        // position for moving (+4/+5) and for modes 2 and 3 (+6/+7). Other frames are reached by
        // adding multiples of the width or height.
        int flipOffset = 0;
        if (!flipped) {
            flipOffset = 2;
        }
        int base = kind * 8;
        if (mode == 1) {
            if (kind == 5) {
                int variant = 0;
                // Kind 5 takes its row from counter bits 2..4: 6 gives the second row, 7 the
                // third, anything else the first. A counter of 24 gives 24 >> 2 = 6, the second
                // row.
                if ((flags >> 2 & 7) == 6) {
                    variant = 1;
                }
                if ((flags >> 2 & 7) == 7) {
                    variant = 2;
                }
                this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4], GameScreen.fileBuffer[base + 5] + GameScreen.fileBuffer[base + 1] * variant, GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
            } else if (kind == 11) {
                // Counter bits 5..6: 0 is the base frame, 1 or 3 move one column right, 2 moves
                // one row down.
                int variant = flags >> 5 & 3;
                if (variant == 0) {
                    this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4], GameScreen.fileBuffer[base + 5], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
                } else {
                    if ((variant & 1) != 0) {
                        this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4] + GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 5], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
                    } else {
                        this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4], GameScreen.fileBuffer[base + 5] + GameScreen.fileBuffer[base + 1], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
                    }
                }
            } else if (kind == 14) {
                // Same bits as kind 11, but 1 or 3 move one row down and 2 moves two rows down.
                int variant = flags >> 5 & 3;
                if (variant == 0) {
                    this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4], GameScreen.fileBuffer[base + 5], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
                } else {
                    if ((variant & 1) != 0) {
                        this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4], GameScreen.fileBuffer[base + 5] + GameScreen.fileBuffer[base + 1], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
                    } else {
                        this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4], GameScreen.fileBuffer[base + 5] + GameScreen.fileBuffer[base + 1] * 2, GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
                    }
                }
            } else if (kind == 15) {
                // Bit 5 picks the column and bit 6 the row of a 2 by 2 grid.
                this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4] + GameScreen.fileBuffer[base + 0] * (flags >> 5 & 1), GameScreen.fileBuffer[base + 5] + GameScreen.fileBuffer[base + 1] * (flags >> 6 & 1), GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
            } else if (kind == 16 || kind == 19) {
                // Bit 7 picks one of two rows.
                this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4], GameScreen.fileBuffer[base + 5] + GameScreen.fileBuffer[base + 1] * (flags >> 7 & 1), GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
            } else if (kind == 18 || kind == 20 || kind == 21) {
                // Bits 5..6 pick one of four columns.
                this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4] + GameScreen.fileBuffer[base + 0] * (flags >> 5 & 3), GameScreen.fileBuffer[base + 5], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
            } else {
                this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 4] + GameScreen.fileBuffer[base + 0] * (flags >> 5 & 1), GameScreen.fileBuffer[base + 5], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
            }
        } else if (mode == 2) {
            // Counter bit 1 alternates two frames every two updates.
            this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 6] + GameScreen.fileBuffer[base + 0] * (flags >> 1 & 1), GameScreen.fileBuffer[base + 7], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
        } else if (mode == 3) {
            // A counter of 4..59 shows the second frame, and the first 4 and last frames show the
            // first.
            if (flags - 4 < 0 || flags - 60 >= 0) {
                this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 6], GameScreen.fileBuffer[base + 7], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
            } else {
                this.drawSprite(7, x, y, GameScreen.fileBuffer[base + 6] + GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 7], GameScreen.fileBuffer[base + 0], GameScreen.fileBuffer[base + 1], flipOffset);
            }
        }
    }

    void resetActiveFlags() {
        for (int row = 4; row >= 0; row--) {
            this.activeMask[row] = 0;
            // The mask is cleared before the kind check, so the row where the scan stops is
            // emptied too, while lower rows keep their bits.
            if (GameScreen.animTable[60 + (this.state[27] & 0xff) * 5 + row] < 0) {
                return;
            }
            for (int col = GameScreen.animTable[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                this.activate(row, col);
            }
        }
    }

    void activate(int row, int col) {
        this.activeMask[row] |= 1 << col;
        int off = row * 9 * 6 + col * 9;
        this.bonusTable[off + 2] = (byte) this.randomBelow(100); // Fotogramas de espera antes de aparecer
        this.bonusTable[off + 1] &= ~0xf;
        this.bonusTable[off + 1] |= 0; // Modo 0: esperando
    }

    /**
     * Devuelve verdadero para el tipo 20.
     *
     * @param kind Tipo a verificar
     * @return Verdadero o falso
     */
    boolean isBonusType(int kind) {
        return kind == 20;
    }

    /**
     * Devuelve verdadero para los tipos 14 y 21.
     *
     * @param kind Tipo a verificar
     * @return Verdadero o falso
     */
    boolean isFlagType(int kind) {
        return kind == 14 || kind == 21;
    }

    /**
     * Establece la posición y y la velocidad vertical iniciales del sprite.
     *
     * @param kind Tipo de sprite
     * @param off Desplazamiento dentro de bonusTable
     */
    void setSpritePosition(int kind, int off, int unused, int distance) {
        // Positions are stored times 10, with counters[5] / 2 added. With a fourth argument of 16
        // and counters[5] of 40, y falls in 20..207 and is stored as 200..2070.
        int posY = (this.randomBelow(204 - distance) + (GameScreen.counters[5] >> 1)) * 10;
        if (this.isBonusType(kind)) {
            // Kind 20 starts 204..213 pixels down, past the bottom edge where updateMotion culls.
            posY = (204 + this.randomBelow(10) + (GameScreen.counters[5] >> 1)) * 10;
        }
        if (kind == 11) {
            posY = (68 + (GameScreen.counters[5] >> 1)) * 10;
        }
        if (this.isFlagType(kind)) {
            // Flag kinds start one fourth-argument above the offset with 0x20 cleared, so they are
            // culled at the bottom instead of the top.
            int posX = (-distance + (GameScreen.counters[5] >> 1)) * 10;
            this.bonusTable[off + 5] = (byte) (posX >> 8 & 0xff);
            this.bonusTable[off + 6] = (byte) (posX & 0xff);
            this.bonusTable[off + 8] = GameScreen.fileBuffer[kind * 8 + 3]; // Velocidad y desde la tabla
            this.bonusTable[off + 1] &= ~0x20;
        } else {
            this.bonusTable[off + 5] = (byte) (posY >> 8 & 0xff);
            this.bonusTable[off + 6] = (byte) (posY & 0xff);
            this.bonusTable[off + 8] = GameScreen.fileBuffer[kind * 8 + 3]; // Velocidad y desde la tabla
            // With 0x20 set the sprite is culled once it has fully left through the top.
            this.bonusTable[off + 1] |= 0x20;
        }
    }

    /**
     * Establece la posición x y la velocidad horizontal iniciales del sprite.
     *
     * @param kind Tipo de sprite
     * @param off Desplazamiento dentro de bonusTable
     */
    void initSpriteMotion(int kind, int off, int speedX, int speedY) {
        this.bonusTable[off + 1] &= ~0x10;
        if (this.isBonusType(kind) || this.isFlagType(kind)) {
            int angle = this.randomBelow(86 - speedX * 2);
            if (angle > 90 - speedX) {
                angle += 90 + speedX;
            }
            this.bonusTable[off + 3] = (byte) (angle * 10 >> 8 & 0xff);
            this.bonusTable[off + 4] = (byte) (angle * 10 & 0xff);
            if (this.randomBelow(2) == 0) { // Mover a la izquierda o derecha
                this.bonusTable[off + 7] = GameScreen.fileBuffer[kind * 8 + 2];
                this.bonusTable[off + 1] |= 0x10;
            } else {
                this.bonusTable[off + 7] = (byte) -GameScreen.fileBuffer[kind * 8 + 2];
            }
        } else {
            // With 0x10 set the sprite starts at the right edge x = 176 and is culled once past
            // the left edge. Otherwise it starts one third-argument left of 0 and is culled at
            // 176.
            if (this.randomBelow(2) == 0) { // Mover a la izquierda o derecha
                this.bonusTable[off + 3] = 6;
                this.bonusTable[off + 4] = -32; // 1760, es decir 176 * 10
                this.bonusTable[off + 7] = GameScreen.fileBuffer[kind * 8 + 2];
                this.bonusTable[off + 1] |= 0x10;
            } else {
                this.bonusTable[off + 3] = (byte) (-speedX * 10 >> 8 & 0xff);
                this.bonusTable[off + 4] = (byte) (-speedX * 10 & 0xff);
                this.bonusTable[off + 7] = (byte) -GameScreen.fileBuffer[kind * 8 + 2];
            }
        }
    }

    /**
     * Actualiza la posición de cada sprite móvil
     */
    void updateMotion() {
        // Motion stops entirely when state[27] is negative, on stage 8, and on stage 15 while
        // actionCodes[1] is 8.
        if (this.state[27] < 0 || GameScreen.stage == 8 || GameScreen.stage == 15
                && GameScreen.actionCodes[1] == 8) {
            return;
        }
        for (int row = 4; row >= 0; row--) {
            byte kind = GameScreen.animTable[60 + (this.state[27] & 0xff) * 5 + row];
            if (kind < 0) {
                return;
            }
            for (int col = GameScreen.animTable[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                if ((this.activeMask[row] >> col & 1) == 0) { // Inactivo
                    // Once state[18] reaches 8, emptied slots are no longer refilled and speeds
                    // are no longer pulled back toward the table values.
                    if (this.state[18] < 8) {
                        this.activate(row, col);
                    }
                } else { // Activo
                    int off = row * 9 * 6 + col * 9;
                    if ((this.bonusTable[off + 1] & 0xf) == 1) { // En movimiento
                        if (this.state[18] < 8) {
                            // El tipo 16 solo ajusta la velocidad x cuando el bit 5 del contador está activo
                            if (kind != 16 || kind == 16
                                    && (this.bonusTable[off + 2] >> 5 & 1) != 0) {
                                this.approachTarget((this.bonusTable[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                            }
                            this.approachTarget((this.bonusTable[off + 1] & 0x20) != 0, off + 8, kind * 8 + 3);
                        }
                        int posX = this.bonusTable[off + 3] << 8 | this.bonusTable[off + 4] & 0xff;
                        int newX;
                        if (kind == 5) {
                            // A speed of 16 at counter 8 moves 16 - 16 * 8 / 32 = 12.
                            newX = posX + (this.bonusTable[off + 7] - this.bonusTable[off + 7]
                                    * (this.bonusTable[off + 2] & 0x1f) / 32); // El tipo 5 frena según los 5 bits bajos del contador
                        } else {
                            newX = posX + this.bonusTable[off + 7];
                        }
                        this.bonusTable[off + 3] = (byte) (newX >> 8 & 0xff);
                        this.bonusTable[off + 4] = (byte) (newX & 0xff);
                        int tileX = newX / 10;
                        // Si el sprite sale por un lado, se desactiva:
                        if ((this.bonusTable[off + 1] & 0x10) != 0) {
                            if (tileX + GameScreen.fileBuffer[kind * 8] < 0) {
                                this.activeMask[row] &= ~(1 << col);
                                // continue skips the y update of a slot that has just left.
                                continue;
                            }
                        } else if (tileX - 176 >= 0) {
                            this.activeMask[row] &= ~(1 << col);
                            continue;
                        }
                        int posY = this.bonusTable[off + 5] << 8 & 0xffff | this.bonusTable[off + 6] & 0xff; // Posición y
                        int newY;
                        if (kind == 5) {
                            newY = posY + (this.bonusTable[off + 8] - this.bonusTable[off + 8]
                                    * (this.bonusTable[off + 2] & 0x1f) / 32);
                        } else {
                            newY = posY + this.bonusTable[off + 8];
                        }
                        this.bonusTable[off + 5] = (byte) (newY >> 8 & 0xff);
                        this.bonusTable[off + 6] = (byte) (newY & 0xff);
                        int tileY = newY / 10 - this.scrollPosition();
                        if ((this.bonusTable[off + 1] & 0x20) != 0) {
                            // Se desactiva al salir por arriba
                            if (tileY + GameScreen.fileBuffer[kind * 8 + 1] < 0) {
                                this.activeMask[row] &= ~(1 << col);
                            }
                        } else { // Se desactiva al salir por abajo
                            if (tileY - 204 >= 0) {
                                this.activeMask[row] &= ~(1 << col);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Aplica cambios aleatorios de velocidad o de modo a los sprites en movimiento.
     */
    void updateAnimation() {
        for (int row = 4; row >= 0; row--) {
            byte kind = GameScreen.animTable[60 + (this.state[27] & 0xff) * 5 + row];
            if (kind < 0) {
                return;
            }
            for (int col = GameScreen.animTable[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                if ((this.activeMask[row] >> col & 1) != 0) {
                    int off = row * 9 * 6 + col * 9;
                    int mode = this.bonusTable[off + 1] & 0xf;
                    // Kind 5 gets a burst on both axes every frame while moving.
                    if (kind == 5) {
                        if (mode == 1) { // Moviéndose
                            this.applyBounce((this.bonusTable[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                            this.applyBounce((this.bonusTable[off + 1] & 0x20) != 0, off + 8, kind * 8 + 3);
                        }
                    } else {
                        if (mode == 1) { // Moviéndose
                            // The listed kinds get a burst half the time. The rest get one 30% of
                            // the time, switch to mode 2 or 3 30% of the time, and otherwise keep
                            // going. From state[18] 8 on, every slot bursts each frame.
                            int roll = this.randomBelow(10);
                            if (kind == 5 || kind == 10 || kind == 9 || kind == 11 || kind == 12 || kind == 14 || kind == 15 || kind == 16 || kind > 17) {
                                if (roll < 5 || this.state[18] >= 8) { // Impulso aleatorio
                                    this.applyBounce((this.bonusTable[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                                }
                            } else {
                                if (roll < 3 || this.state[18] >= 8) { // Impulso aleatorio
                                    this.applyBounce((this.bonusTable[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                                } else if (roll < 6) { // Cambio al modo 3 (tipo 8) o al modo 2
                                    this.bonusTable[off + 1] &= ~0xf;
                                    if (kind == 8) {
                                        this.bonusTable[off + 1] |= 3;
                                    } else {
                                        this.bonusTable[off + 1] |= 2;
                                    }
                                    this.bonusTable[off + 2] = 0; // Reinicia el contador del modo
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Da un impulso a la velocidad x o y de un sprite: el doble de la
     * velocidad de la tabla, en el sentido indicado.
     */
    void applyBounce(boolean reverse, int off, int idx) {
        // With the flag set the speed grows by twice the table value, otherwise it shrinks by that
        // much, and the byte store wraps past 127. For a table value of 3 and a speed of 3 under
        // the flag the result is 9, which approachTarget then walks back one per frame.
        if (reverse) {
            this.bonusTable[off] -= -GameScreen.fileBuffer[idx] << 1;
        } else {
            this.bonusTable[off] += -GameScreen.fileBuffer[idx] << 1;
        }
    }

    /**
     * Acerca poco a poco la velocidad x o y de un sprite a la de la tabla.
     *
     * @param off Desplazamiento dentro de bonusTable
     * @param idx Índice en fileBuffer de la velocidad objetivo
     */
    void approachTarget(boolean positive, int off, int idx) {
        // Moves toward zero are gradual and moves away from zero snap. With a target of 4, a speed
        // of 9 steps down 8, 7, 6, 5, 4, while -3 climbs -2, -1, 0 and then jumps straight to 4.
        // With the flag clear the target is the negated table value.
        if (positive) {
            if (this.bonusTable[off] < 0) {
                if (this.bonusTable[off] < GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off]++;
                }
                if (this.bonusTable[off] > GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off] = GameScreen.fileBuffer[idx];
                }
            } else {
                if (this.bonusTable[off] > GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off]--;
                }
                if (this.bonusTable[off] < GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off] = GameScreen.fileBuffer[idx];
                }
            }
        } else {
            if (this.bonusTable[off] < 0) {
                if (this.bonusTable[off] < (byte) -GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off]++;
                }
                if (this.bonusTable[off] > (byte) -GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off] = (byte) -GameScreen.fileBuffer[idx];
                }
            } else {
                if (this.bonusTable[off] > (byte) -GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off]--;
                }
                if (this.bonusTable[off] < (byte) -GameScreen.fileBuffer[idx]) {
                    this.bonusTable[off] = (byte) -GameScreen.fileBuffer[idx];
                }
            }
        }
    }

    /**
     * Dibuja los cuatro destellos animados.
     */
    void drawSparkles() {
        for (int slot = 3; slot >= 0; slot--) {
            // palette holds 8 bytes per sparkle: x at +0/+1 and y at +2/+3 as 16-bit values in
            // sixteenths of a pixel, and at +7 the frame in bits 4..5 and the mirror bit 0x80.
            int frame = GameScreen.palette[slot * 8 + 7] >> 4 & 3;
            int flip = 0;
            if ((GameScreen.palette[slot * 8 + 7] & 0x80) == 0) {
                flip = 2; // Voltear o no voltear
            }
            // The high byte keeps its sign and the low byte's top nibble completes the pixel
            // value. Bytes 0x05, 0xE0 (1504) give 94.
            int y = GameScreen.palette[slot * 8 + 2] << 4 | (GameScreen.palette[slot * 8 + 3] & 0xff) >> 4;
            if (this.state[18] == 8 && (GameScreen.frameCounter2 & 1) == 0) {
                y -= 6;
            }
            // Frames 0..3 pick a 2 by 2 grid of 12 by 12 cells starting at 32, 48.
            this.drawSprite(0, GameScreen.palette[slot * 8 + 0] << 4 | (GameScreen.palette[slot * 8 + 1] & 0xff) >> 4, y, 32 + frame % 2 * 12, 48 + frame / 2 * 12, 12, 12, flip); // Cuadros de 12x12
        }
    }

    void initSparkles() {
        for (int slot = 3; slot >= 0; slot--) {
            this.initSparkle(slot);
        }
    }

    /**
     * Genera una posición sparkle aleatoria adecuada.
     *
     * @param slot Slot a inicializar
     */
    void initSparkle(int slot) {
        // Shift binds looser than minus, so this is (r - 6) << 4. x runs from -6 to 170 pixels and
        // y from 204 to 235, below the bottom edge.
        int posX = this.randomBelow(177) - 6 << 4;
        GameScreen.palette[slot * 8 + 0] = (byte) (posX >> 8 & 0xff);
        GameScreen.palette[slot * 8 + 1] = (byte) (posX & 0xff);
        int posY = 204 + this.randomBelow(32) << 4;
        GameScreen.palette[slot * 8 + 2] = (byte) (posY >> 8 & 0xff);
        GameScreen.palette[slot * 8 + 3] = (byte) (posY & 0xff);
        GameScreen.palette[slot * 8 + 5] = (byte) (this.randomBelow(16) + 16);
        GameScreen.palette[slot * 8 + 6] = (byte) (this.randomBelow(7) + 1);
        int rnd = this.randomBelow(12);
        GameScreen.palette[slot * 8 + 4] = (byte) rnd;
        // Only the mirror bit is set, so every sparkle starts on frame 0.
        GameScreen.palette[slot * 8 + 7] = (byte) ((rnd & 1) << 7); // 0x80 = mirror
    }
}
