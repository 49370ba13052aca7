/*
 * Holds fixed integer data and no behaviour: a long run of int constants with small values, from 0
 * up to 73, and a set of int arrays whose entries are much larger numbers. There are no methods
 * and no instance state, so nothing here depends on call order. The only run-time step is class
 * initialization, which builds the arrays once. The small constants lie within the position range
 * of the longer arrays, so callers can use them as indices, but this file does not record which
 * constant goes with which array.
 */
package app.theme;

/**
 * Being abstract, the class cannot be created with new, and its members are all static, read as
 * AttrIds.NAME. A subclass could still be declared. It would see these same fields, and because
 * they are static and final it could neither reassign nor duplicate them.
 */
public abstract class AttrIds {
    /**
     * Each int constant here is a compile-time constant, so javac copies its value into every
     * class that reads it. After a value is changed, callers built against the old number keep it
     * until they are recompiled. The names with no digit run in order from G=0 to Z=19, while A, B
     * and C restart at 6, 7 and 8, the same values as M, N and O.
     */
    public static final int ATTR_A = 6;
    /**
     * The names ending in 0 go up by one from A0=18 to T0=37. U0 then jumps to 39, so 38 is not
     * used by this series, and V0 and W0 continue at 40 and 41. Z0 breaks off at 0, so a value
     * cannot be worked out from the letter's place in the alphabet.
     */
    public static final int ATTR_A0 = 18;
    /**
     * Many constants share a value: ATTR_A2, ATTR_B1, ATTR_G, ATTR_G3 and ATTR_H4 are all 0. A
     * value therefore cannot be mapped back to one name. Also, two such names used as case labels
     * in one switch will not compile, because Java rejects duplicate case constants.
     */
    public static final int ATTR_A2 = 0;
    /**
     * The 3-suffix values do not step evenly. A3, B3 and C3 are 5, 6 and 7, D3 jumps to 11, and
     * the series restarts at G3=0. After that, L3=6 skips 5, and T3 and W3 fall back to 0 again,
     * so each value has to be read as it stands rather than counted from its neighbours.
     */
    public static final int ATTR_A3 = 5;
    /**
     * The names ending in 6 form an unbroken run, A6=31 through Z6=56, with one step per letter
     * and 26 values in all. The LC-prefixed names ending in 7 carry the run on from ATTR_LC_A7=57.
     */
    public static final int ATTR_A6 = 31;
    public static final int ATTR_B = 7;
    public static final int ATTR_B0 = 19;
    public static final int ATTR_B1 = 0;
    public static final int ATTR_B2 = 1;
    public static final int ATTR_B3 = 6;
    public static final int ATTR_B6 = 32;
    public static final int ATTR_C = 8;
    public static final int ATTR_C0 = 20;
    public static final int ATTR_C1 = 1;
    public static final int ATTR_C2 = 2;
    public static final int ATTR_C3 = 7;
    public static final int ATTR_C6 = 33;
    public static final int ATTR_D0 = 21;
    public static final int ATTR_D1 = 2;
    public static final int ATTR_D2 = 3;
    public static final int ATTR_D3 = 11;
    public static final int ATTR_D6 = 34;
    public static final int ATTR_E0 = 22;
    public static final int ATTR_E1 = 3;
    public static final int ATTR_E2 = 4;
    public static final int ATTR_E3 = 12;
    public static final int ATTR_E6 = 35;
    public static final int ATTR_F0 = 23;
    public static final int ATTR_F1 = 4;
    public static final int ATTR_F2 = 5;
    /**
     * The 5-suffix series starts at F5=0 and climbs by one to P5=10. Then Q5=12 and R5=14 each
     * skip a value, T5 and V5 both reset to 0, and the series resumes at W5=1 and ends at Z5=4.
     */
    public static final int ATTR_F5 = 0;
    public static final int ATTR_F6 = 36;
    public static final int ATTR_G = 0;
    public static final int ATTR_G0 = 24;
    public static final int ATTR_G1 = 5;
    public static final int ATTR_G2 = 6;
    public static final int ATTR_G3 = 0;
    public static final int ATTR_G5 = 1;
    public static final int ATTR_G6 = 37;
    public static final int ATTR_H = 1;
    public static final int ATTR_H0 = 25;
    public static final int ATTR_H1 = 6;
    public static final int ATTR_H2 = 7;
    public static final int ATTR_H3 = 1;
    /**
     * ATTR_H4, ATTR_N4 and ATTR_R4 are all 0. From R4 on the 4-suffix series rises by one, S4=1 up
     * to Z4=8, and the LC-prefixed 4-suffix names restart at 0 once more.
     */
    public static final int ATTR_H4 = 0;
    public static final int ATTR_H5 = 2;
    public static final int ATTR_H6 = 38;
    public static final int ATTR_I = 2;
    public static final int ATTR_I0 = 26;
    public static final int ATTR_I1 = 7;
    public static final int ATTR_I2 = 8;
    public static final int ATTR_I3 = 2;
    public static final int ATTR_I5 = 3;
    public static final int ATTR_I6 = 39;
    public static final int ATTR_J = 3;
    public static final int ATTR_J0 = 27;
    public static final int ATTR_J1 = 8;
    public static final int ATTR_J2 = 9;
    public static final int ATTR_J3 = 3;
    public static final int ATTR_J5 = 4;
    public static final int ATTR_J6 = 40;
    public static final int ATTR_K = 4;
    public static final int ATTR_K0 = 28;
    public static final int ATTR_K1 = 9;
    public static final int ATTR_K2 = 10;
    public static final int ATTR_K3 = 4;
    public static final int ATTR_K5 = 5;
    public static final int ATTR_K6 = 41;
    public static final int ATTR_L = 5;
    public static final int ATTR_L0 = 29;
    public static final int ATTR_L1 = 10;
    public static final int ATTR_L2 = 11;
    public static final int ATTR_L3 = 6;
    public static final int ATTR_L5 = 6;
    public static final int ATTR_L6 = 42;
    public static final int ATTR_M = 6;
    public static final int ATTR_M0 = 30;
    public static final int ATTR_M1 = 11;
    public static final int ATTR_M2 = 12;
    public static final int ATTR_M3 = 7;
    public static final int ATTR_M5 = 7;
    public static final int ATTR_M6 = 43;
    public static final int ATTR_N = 7;
    public static final int ATTR_N0 = 31;
    public static final int ATTR_N1 = 12;
    public static final int ATTR_N2 = 13;
    public static final int ATTR_N3 = 8;
    public static final int ATTR_N4 = 0;
    public static final int ATTR_N5 = 8;
    public static final int ATTR_N6 = 44;
    public static final int ATTR_O = 8;
    public static final int ATTR_O0 = 32;
    /**
     * The 1-suffix values rise by one from B1=0 to N1=12. O1 then jumps to 15 and P1 to 16, which
     * leaves 13 and 14 unused by this series, and R1 and W1 fall back to 0.
     */
    public static final int ATTR_O1 = 15;
    public static final int ATTR_O2 = 14;
    public static final int ATTR_O3 = 9;
    public static final int ATTR_O5 = 9;
    public static final int ATTR_O6 = 45;
    public static final int ATTR_P = 9;
    public static final int ATTR_P0 = 33;
    public static final int ATTR_P1 = 16;
    public static final int ATTR_P2 = 15;
    public static final int ATTR_P3 = 10;
    public static final int ATTR_P5 = 10;
    public static final int ATTR_P6 = 46;
    public static final int ATTR_Q = 10;
    public static final int ATTR_Q0 = 34;
    public static final int ATTR_Q2 = 16;
    /**
     * Q5 at 12 and R5 at 14 mean that 11 and 13 are absent from the 5-suffix run. A table or array
     * indexed by these values would therefore hold unused slots at those positions.
     */
    public static final int ATTR_Q5 = 12;
    public static final int ATTR_Q6 = 47;
    public static final int ATTR_R = 11;
    public static final int ATTR_R0 = 35;
    public static final int ATTR_R1 = 0;
    /**
     * In the 2-suffix series, values climb by one from A2=0 to Q2=16. R2 then takes 19, skipping
     * 17 and 18, S2 and T2 follow at 20 and 21, and V2 restarts at 0.
     */
    public static final int ATTR_R2 = 19;
    public static final int ATTR_R4 = 0;
    public static final int ATTR_R5 = 14;
    public static final int ATTR_R6 = 48;
    public static final int ATTR_S = 12;
    public static final int ATTR_S0 = 36;
    public static final int ATTR_S2 = 20;
    public static final int ATTR_S4 = 1;
    public static final int ATTR_S6 = 49;
    public static final int ATTR_T = 13;
    public static final int ATTR_T0 = 37;
    public static final int ATTR_T2 = 21;
    public static final int ATTR_T3 = 0;
    public static final int ATTR_T4 = 2;
    public static final int ATTR_T5 = 0;
    public static final int ATTR_T6 = 50;
    public static final int ATTR_U = 14;
    public static final int ATTR_U0 = 39;
    public static final int ATTR_U3 = 1;
    public static final int ATTR_U4 = 3;
    public static final int ATTR_U6 = 51;
    public static final int ATTR_V = 15;
    public static final int ATTR_V0 = 40;
    public static final int ATTR_V2 = 0;
    public static final int ATTR_V4 = 4;
    public static final int ATTR_V5 = 0;
    public static final int ATTR_V6 = 52;
    public static final int ATTR_W = 16;
    public static final int ATTR_W0 = 41;
    public static final int ATTR_W1 = 0;
    public static final int ATTR_W2 = 1;
    public static final int ATTR_W3 = 0;
    public static final int ATTR_W4 = 5;
    public static final int ATTR_W5 = 1;
    public static final int ATTR_W6 = 53;
    public static final int ATTR_X = 17;
    public static final int ATTR_X1 = 1;
    public static final int ATTR_X2 = 2;
    public static final int ATTR_X3 = 1;
    public static final int ATTR_X4 = 6;
    public static final int ATTR_X5 = 2;
    public static final int ATTR_X6 = 54;
    public static final int ATTR_Y = 18;
    public static final int ATTR_Y1 = 2;
    public static final int ATTR_Y2 = 3;
    public static final int ATTR_Y4 = 7;
    public static final int ATTR_Y5 = 3;
    public static final int ATTR_Y6 = 55;
    public static final int ATTR_Z = 19;
    public static final int ATTR_Z0 = 0;
    public static final int ATTR_Z4 = 8;
    public static final int ATTR_Z5 = 4;
    public static final int ATTR_Z6 = 56;
    /**
     * The LC-prefixed names form a second set with its own numbering, and its values overlap those
     * of the first set. For example, ATTR_LC_A0 and ATTR_C0 are both 20, and ATTR_LC_B0 and
     * ATTR_D0 are both 21, so the two sets cannot be read as one sequence.
     */
    public static final int ATTR_LC_A0 = 20;
    public static final int ATTR_LC_A1 = 1;
    public static final int ATTR_LC_A3 = 1;
    public static final int ATTR_LC_A4 = 0;
    public static final int ATTR_LC_A5 = 9;
    /**
     * The LC-prefixed 6-suffix values run unbroken from ATTR_LC_A6=5 to ATTR_LC_Z6=30. That ends
     * one below ATTR_A6=31, so this run and the first set's 6-suffix run together cover 5 to 56
     * without a gap or a repeat.
     */
    public static final int ATTR_LC_A6 = 5;
    public static final int ATTR_LC_A7 = 57;
    public static final int ATTR_LC_B0 = 21;
    public static final int ATTR_LC_B1 = 2;
    public static final int ATTR_LC_B3 = 2;
    public static final int ATTR_LC_B4 = 1;
    public static final int ATTR_LC_B6 = 6;
    public static final int ATTR_LC_B7 = 58;
    public static final int ATTR_LC_C0 = 23;
    public static final int ATTR_LC_C3 = 3;
    public static final int ATTR_LC_C4 = 2;
    public static final int ATTR_LC_C6 = 7;
    public static final int ATTR_LC_C7 = 59;
    public static final int ATTR_LC_D1 = 0;
    public static final int ATTR_LC_D3 = 4;
    public static final int ATTR_LC_D5 = 2;
    public static final int ATTR_LC_D6 = 8;
    public static final int ATTR_LC_D7 = 60;
    public static final int ATTR_LC_E1 = 1;
    public static final int ATTR_LC_E3 = 5;
    public static final int ATTR_LC_E4 = 0;
    public static final int ATTR_LC_E5 = 3;
    public static final int ATTR_LC_E6 = 9;
    public static final int ATTR_LC_E7 = 61;
    /**
     * Among the LC-prefixed 3-suffix names, ATTR_LC_F3 is 7 where 6 would follow ATTR_LC_E3=5. The
     * series restarts at 0 twice further down, at ATTR_LC_K3 and at ATTR_LC_V3.
     */
    public static final int ATTR_LC_F3 = 7;
    public static final int ATTR_LC_F4 = 1;
    public static final int ATTR_LC_F5 = 4;
    public static final int ATTR_LC_F6 = 10;
    /**
     * ATTR_LC_E7 is 61 and ATTR_LC_F7 is 64, so 62 and 63 are missing from the run that began at
     * ATTR_A6=31. From here the run goes up by one to ATTR_LC_O7=73, the largest value among these
     * constants.
     */
    public static final int ATTR_LC_F7 = 64;
    /**
     * In the LC-prefixed 0-suffix names, values drop from ATTR_LC_C0=23 to ATTR_LC_G0=3. They then
     * climb by one from ATTR_LC_J0=0 to ATTR_LC_Z0=17, except that ATTR_LC_L0=3 skips 2, which
     * also makes it equal to ATTR_LC_G0.
     */
    public static final int ATTR_LC_G0 = 3;
    public static final int ATTR_LC_G1 = 0;
    public static final int ATTR_LC_G3 = 8;
    public static final int ATTR_LC_G4 = 2;
    public static final int ATTR_LC_G5 = 5;
    public static final int ATTR_LC_G6 = 11;
    public static final int ATTR_LC_G7 = 65;
    public static final int ATTR_LC_H1 = 1;
    public static final int ATTR_LC_H3 = 9;
    public static final int ATTR_LC_H5 = 6;
    public static final int ATTR_LC_H6 = 12;
    public static final int ATTR_LC_H7 = 66;
    public static final int ATTR_LC_I1 = 2;
    public static final int ATTR_LC_I3 = 10;
    public static final int ATTR_LC_I6 = 13;
    public static final int ATTR_LC_I7 = 67;
    public static final int ATTR_LC_J0 = 0;
    public static final int ATTR_LC_J4 = 0;
    public static final int ATTR_LC_J6 = 14;
    public static final int ATTR_LC_J7 = 68;
    public static final int ATTR_LC_K0 = 1;
    public static final int ATTR_LC_K3 = 0;
    public static final int ATTR_LC_K4 = 1;
    public static final int ATTR_LC_K6 = 15;
    public static final int ATTR_LC_K7 = 69;
    public static final int ATTR_LC_L0 = 3;
    public static final int ATTR_LC_L3 = 1;
    public static final int ATTR_LC_L4 = 2;
    public static final int ATTR_LC_L5 = 0;
    public static final int ATTR_LC_L6 = 16;
    public static final int ATTR_LC_L7 = 70;
    public static final int ATTR_LC_M0 = 4;
    public static final int ATTR_LC_M3 = 2;
    public static final int ATTR_LC_M4 = 3;
    public static final int ATTR_LC_M5 = 1;
    public static final int ATTR_LC_M6 = 17;
    public static final int ATTR_LC_M7 = 71;
    public static final int ATTR_LC_N0 = 5;
    public static final int ATTR_LC_N3 = 3;
    public static final int ATTR_LC_N4 = 4;
    public static final int ATTR_LC_N5 = 2;
    public static final int ATTR_LC_N6 = 18;
    public static final int ATTR_LC_N7 = 72;
    public static final int ATTR_LC_O0 = 6;
    public static final int ATTR_LC_O3 = 4;
    public static final int ATTR_LC_O5 = 3;
    public static final int ATTR_LC_O6 = 19;
    public static final int ATTR_LC_O7 = 73;
    public static final int ATTR_LC_P0 = 7;
    public static final int ATTR_LC_P3 = 5;
    public static final int ATTR_LC_P5 = 4;
    public static final int ATTR_LC_P6 = 20;
    public static final int ATTR_LC_Q0 = 8;
    public static final int ATTR_LC_Q3 = 6;
    public static final int ATTR_LC_Q5 = 5;
    public static final int ATTR_LC_Q6 = 21;
    /**
     * ATTR_LC_Q7, ATTR_LC_R7 and ATTR_LC_S7 step back to 0, 1 and 2. This puts them outside the 57
     * to 73 run that the other LC-prefixed 7-suffix names form.
     */
    public static final int ATTR_LC_Q7 = 0;
    public static final int ATTR_LC_R0 = 9;
    public static final int ATTR_LC_R3 = 7;
    public static final int ATTR_LC_R5 = 6;
    public static final int ATTR_LC_R6 = 22;
    public static final int ATTR_LC_R7 = 1;
    public static final int ATTR_LC_S0 = 10;
    public static final int ATTR_LC_S2 = 0;
    public static final int ATTR_LC_S3 = 8;
    public static final int ATTR_LC_S5 = 7;
    public static final int ATTR_LC_S6 = 23;
    public static final int ATTR_LC_S7 = 2;
    public static final int ATTR_LC_T0 = 11;
    public static final int ATTR_LC_T2 = 1;
    public static final int ATTR_LC_T3 = 9;
    public static final int ATTR_LC_T5 = 8;
    public static final int ATTR_LC_T6 = 24;
    public static final int ATTR_LC_U0 = 12;
    public static final int ATTR_LC_U2 = 2;
    public static final int ATTR_LC_U5 = 9;
    public static final int ATTR_LC_U6 = 25;
    /**
     * The LC-prefixed names without a digit start at 1, not 0: V=1, W=2, X=3, Y=4 and Z=5.
     */
    public static final int ATTR_LC_V = 1;
    public static final int ATTR_LC_V0 = 13;
    public static final int ATTR_LC_V2 = 3;
    public static final int ATTR_LC_V3 = 0;
    public static final int ATTR_LC_V6 = 26;
    public static final int ATTR_LC_W = 2;
    public static final int ATTR_LC_W0 = 14;
    public static final int ATTR_LC_W2 = 4;
    public static final int ATTR_LC_W3 = 1;
    public static final int ATTR_LC_W6 = 27;
    public static final int ATTR_LC_X = 3;
    public static final int ATTR_LC_X0 = 15;
    public static final int ATTR_LC_X2 = 5;
    public static final int ATTR_LC_X3 = 2;
    public static final int ATTR_LC_X6 = 28;
    public static final int ATTR_LC_Y = 4;
    public static final int ATTR_LC_Y0 = 16;
    public static final int ATTR_LC_Y1 = 0;
    public static final int ATTR_LC_Y2 = 6;
    public static final int ATTR_LC_Y3 = 3;
    public static final int ATTR_LC_Y6 = 29;
    public static final int ATTR_LC_Z = 5;
    public static final int ATTR_LC_Z0 = 17;
    public static final int ATTR_LC_Z1 = 1;
    public static final int ATTR_LC_Z3 = 4;
    public static final int ATTR_LC_Z6 = 30;
    /**
     * The arrays are built once, when the class is initialized on first use. final fixes only
     * which array a field refers to, so every reader shares the same elements and an element
     * written anywhere is seen everywhere. This array has 29 ascending entries, so its valid
     * positions are 0 to 28.
     */
    public static final int[] STYLEABLE_A = { 2130968652, 2130968659, 2130968660, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968937, 2130968961, 2130968962, 2130968999, 2130969123, 2130969131, 2130969137, 2130969138, 2130969142, 2130969156, 2130969181, 2130969318, 2130969446, 2130969522, 2130969529, 2130969530, 2130969642, 2130969646, 2130969766, 2130969780 };
    /**
     * Two bands of values are mixed here, one entry from the low band near 16842766 and sixteen
     * from 2130968661 upward, with the low band first. Adding a low-band value would therefore
     * shift the position of every larger entry after it.
     */
    public static final int[] STYLEABLE_A1 = { 16842766, 2130968661, 2130968662, 2130968696, 2130968999, 2130969015, 2130969055, 2130969056, 2130969129, 2130969141, 2130969380, 2130969528, 2130969546, 2130969565, 2130969573, 2130969585, 2130969824 };
    /**
     * Only positions 0 and 1 exist. STYLEABLE_Z1 holds these same two values with 16842960 between
     * them, which moves 16842961 from position 1 here to position 2 there.
     */
    public static final int[] STYLEABLE_A2 = { 16842755, 16842961 };
    public static final int[] STYLEABLE_A4 = { 16842931, 16842964, 16842973, 16843039, 2130968699, 2130968968, 2130968969, 2130968988, 2130968999, 2130969122, 2130969172, 2130969174, 2130969176, 2130969177, 2130969178, 2130969179, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969195, 2130969197, 2130969199, 2130969200, 2130969388, 2130969565, 2130969573, 2130969637, 2130969638, 2130969639, 2130969640, 2130969790 };
    public static final int[] STYLEABLE_A5 = { 16843044, 16843045, 16843074, 2130969587, 2130969610, 2130969651, 2130969652, 2130969654, 2130969751, 2130969752, 2130969753, 2130969794, 2130969804, 2130969805 };
    /**
     * A single element at position 0. The value 16842948 also opens STYLEABLE_K2, STYLEABLE_K4,
     * STYLEABLE_N1, STYLEABLE_O1 and STYLEABLE_Q1, but in STYLEABLE_L2 it sits at position 1.
     */
    public static final int[] STYLEABLE_A7 = { 16842948 };
    /**
     * The value 16842931 is also the first entry of STYLEABLE_A4, STYLEABLE_M2 and STYLEABLE_S1,
     * so it sits at position 0 in each of them.
     */
    public static final int[] STYLEABLE_B = { 16842931 };
    public static final int[] STYLEABLE_B2 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] STYLEABLE_B4 = { 2130968795, 2130969684 };
    /**
     * The first seven values are consecutive, 2130968897 to 2130968903. STYLEABLE_F0 keeps only
     * five of them, leaving out 2130968899 and 2130968902, so 2130968900 is at position 3 here but
     * at position 10 there.
     */
    public static final int[] STYLEABLE_B5 = { 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130969565, 2130969573, 2130969634, 2130969635 };
    /**
     * The single value 2130969826 is also the last entry of STYLEABLE_F3, at position 10 of 11,
     * and of STYLEABLE_S3, at position 1.
     */
    public static final int[] STYLEABLE_B5_2 = { 2130969826 };
    public static final int[] STYLEABLE_B7 = { 16842960, 16842994, 16842995 };
    public static final int[] STYLEABLE_C = { 16843071 };
    public static final int[] STYLEABLE_C1 = { 2130968796, 2130968799 };
    public static final int[] STYLEABLE_C2 = { 16843173, 16844052 };
    public static final int[] STYLEABLE_C4 = { 2130968973, 2130968974, 2130968975, 2130969298, 2130969375, 2130969384, 2130969440, 2130969449, 2130969461, 2130969791, 2130969792, 2130969793 };
    public static final int[] STYLEABLE_C5 = { 16843039, 16843040, 16843840, 2130968661, 2130968686, 2130968908, 2130969565, 2130969573 };
    public static final int[] STYLEABLE_C5_2 = { 16842754, 16842994, 16843087 };
    /**
     * Empty, with length 0, so a loop over it runs zero times and any indexed read throws
     * ArrayIndexOutOfBoundsException. STYLEABLE_D_2 on the next line is a separate array holding
     * 17 values.
     */
    public static final int[] STYLEABLE_D = new int[0];
    public static final int[] STYLEABLE_D_2 = { 2130968618, 2130968661, 2130968999, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969132, 2130969389, 2130969445, 2130969466, 2130969468, 2130969469, 2130969544 };
    public static final int[] STYLEABLE_D0 = { 2130968625 };
    public static final int[] STYLEABLE_D2 = { 2130968628, 2130968715, 2130968905, 2130968926, 2130969464, 2130969547, 2130969548, 2130969550, 2130969834 };
    /**
     * The last two values, 16844159 and 2130969299, are also the last two of STYLEABLE_Z3. Only
     * the first entry differs, 16842804 here against 16843958 there.
     */
    public static final int[] STYLEABLE_D4 = { 16842804, 16844159, 2130969299 };
    public static final int[] STYLEABLE_D4_2 = { 16843126, 16843465, 2130969463 };
    /**
     * The 27 entries step by one from 2130969655, but 2130969677 and 2130969680 are left out. As a
     * result, 2130969678 sits at position 22 rather than the 23 that counting from the start would
     * give.
     */
    public static final int[] STYLEABLE_D5 = { 2130969655, 2130969656, 2130969657, 2130969658, 2130969659, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676, 2130969678, 2130969679, 2130969681, 2130969682, 2130969683 };
    public static final int[] STYLEABLE_E = { 2130968652, 2130968659, 2130968807, 2130969123, 2130969646, 2130969780 };
    public static final int[] STYLEABLE_E_2 = { 16843072, 2130968882, 2130969175, 2130969565, 2130969573 };
    public static final int[] STYLEABLE_E0 = { 2130969533, 2130969576 };
    public static final int[] STYLEABLE_E2 = { 2130969325, 2130969326, 2130969327, 2130969466, 2130969468, 2130969469, 2130969471, 2130969473 };
    public static final int[] STYLEABLE_E4 = { 2130969622 };
    /**
     * The first six values run from 16842901 to 16842907 without 16842905. The low-band values
     * fill positions 0 to 11, and the larger ones start at position 12.
     */
    public static final int[] STYLEABLE_E5 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969101, 2130969110, 2130969689, 2130969738 };
    public static final int[] STYLEABLE_F = { 2130969029, 2130969162 };
    public static final int[] STYLEABLE_F_2 = { 16843039, 16843040, 16843840, 2130968661, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968692, 2130968693, 2130968694, 2130968695, 2130969117, 2130969325, 2130969326, 2130969327, 2130969466, 2130969468, 2130969469, 2130969473, 2130969565, 2130969573, 2130969577 };
    public static final int[] STYLEABLE_F0 = { 16843071, 16843072, 2130968742, 2130968743, 2130968744, 2130968746, 2130968747, 2130968748, 2130968897, 2130968898, 2130968900, 2130968901, 2130968903 };
    public static final int[] STYLEABLE_F1 = { 2130968797, 2130969356, 2130969564 };
    /**
     * Positions 1 to 11 hold exactly the 11 values of STYLEABLE_V7, so an entry at position i in
     * STYLEABLE_V7 is at position i+1 here. STYLEABLE_G2 and STYLEABLE_I2 leave out 16843552 and
     * 16843553.
     */
    public static final int[] STYLEABLE_F2 = { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968930, 2130969115, 2130969435, 2130969437, 2130969807, 2130969809 };
    public static final int[] STYLEABLE_F3 = { 16843015, 2130968721, 2130968723, 2130968725, 2130968726, 2130968731, 2130968751, 2130968766, 2130969017, 2130969025, 2130969826 };
    public static final int[] STYLEABLE_F4 = { 16842972, 16843551, 2130969260, 2130969435, 2130969832 };
    public static final int[] STYLEABLE_G = { 16842994, 2130968724, 2130968727, 2130969306, 2130969307, 2130969441, 2130969588, 2130969598 };
    /**
     * The first 16 entries match STYLEABLE_I2, and only the last four differ: here they are
     * 2130969836 to 2130969839, there 2130969835 to 2130969838. Position 16 therefore holds a
     * different value in each array even though both have 20 entries.
     */
    public static final int[] STYLEABLE_G2 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968930, 2130969115, 2130969435, 2130969437, 2130969807, 2130969809, 2130969836, 2130969837, 2130969838, 2130969839 };
    public static final int[] STYLEABLE_G4 = { 2130969356 };
    /**
     * Its six values are identical, in the same order, to those of STYLEABLE_X5. The two fields
     * are still separate array objects, so == between them is false and Arrays.equals is needed to
     * compare their contents.
     */
    public static final int[] STYLEABLE_H = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static final int[] STYLEABLE_H0 = { 16843016, 2130968753, 2130968754, 2130968755 };
    public static final int[] STYLEABLE_H2 = { 2130968930, 2130968976, 2130969115, 2130969202, 2130969437, 2130969482, 2130969506, 2130969507, 2130969508, 2130969509, 2130969601, 2130969807 };
    public static final int[] STYLEABLE_H4 = { 2130968661, 2130968798, 2130969203 };
    public static final int[] STYLEABLE_I = { 16842960, 16843161 };
    /**
     * The 7 low-band values take positions 0 to 6, and 2130968759 starts the larger band at
     * position 7. The entries end with 2130969565 and 2130969573 just before the last three
     * values.
     */
    public static final int[] STYLEABLE_I0 = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968759, 2130968760, 2130968764, 2130968765, 2130968768, 2130968769, 2130968770, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968783, 2130968784, 2130968785, 2130968787, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130969015, 2130969129, 2130969143, 2130969147, 2130969546, 2130969565, 2130969573, 2130969585, 2130969729, 2130969739 };
    public static final int[] STYLEABLE_I2 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968930, 2130969115, 2130969435, 2130969437, 2130969807, 2130969809, 2130969835, 2130969836, 2130969837, 2130969838 };
    public static final int[] STYLEABLE_I4 = { 2130969319, 2130969321, 2130969445, 2130969643, 2130969767 };
    public static final int[] STYLEABLE_I4_2 = { 2130969394, 2130969828 };
    public static final int[] STYLEABLE_I5 = { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969120, 2130969121, 2130969206, 2130969207, 2130969395, 2130969742, 2130969743, 2130969748, 2130969749, 2130969750, 2130969754, 2130969755, 2130969756, 2130969760, 2130969761, 2130969762, 2130969795, 2130969796, 2130969797, 2130969802 };
    public static final int[] STYLEABLE_J = { 16843161, 16843849, 16843850, 16843851 };
    public static final int[] STYLEABLE_J1 = { 2130968811, 2130968812, 2130968813, 2130968904, 2130969032, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969047, 2130969112, 2130969382, 2130969553, 2130969555, 2130969633, 2130969766, 2130969768, 2130969769, 2130969776, 2130969779, 2130969782 };
    public static final int[] STYLEABLE_J2 = { 2130969115, 2130969437, 2130969438, 2130969439, 2130969456, 2130969458, 2130969459, 2130969811, 2130969812, 2130969813 };
    public static final int[] STYLEABLE_J3 = { 16843191, 16843192, 16843193, 16843194, 2130969173, 2130969185, 2130969186, 2130969193, 2130969194, 2130969199 };
    public static final int[] STYLEABLE_J4 = { 2130969465, 2130969472 };
    public static final int[] STYLEABLE_J5 = { 2130969603, 2130969604, 2130969605 };
    public static final int[] STYLEABLE_K = { 16842964, 16843919, 16844096, 2130968999, 2130969030, 2130969295, 2130969296, 2130969297, 2130969632 };
    public static final int[] STYLEABLE_K1 = { 2130969227, 2130969228 };
    /**
     * Most entries form a run from 2130969229 to 2130969282 that leaves out 2130969260, 2130969271
     * and 2130969274 to 2130969276. STYLEABLE_N1, STYLEABLE_O1 and STYLEABLE_Q1 include
     * 2130969260, so the same value can sit at different positions across these arrays.
     */
    public static final int[] STYLEABLE_K2 = { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968681, 2130968682, 2130968683, 2130968752, 2130968886, 2130968887, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969379, 2130969385, 2130969392, 2130969396 };
    public static final int[] STYLEABLE_K4 = { 16842948, 16842987, 16842993, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969222, 2130969545, 2130969606, 2130969612 };
    public static final int[] STYLEABLE_K5 = { 16843039, 2130968611, 2130968633, 2130968658, 2130968661, 2130968662, 2130968999, 2130969376, 2130969565, 2130969573 };
    public static final int[] STYLEABLE_L = { 2130969623, 2130969624, 2130969628, 2130969629 };
    public static final int[] STYLEABLE_L1 = { 16843173, 16843551, 16844359, 2130968626, 2130969205 };
    public static final int[] STYLEABLE_L2 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968962, 2130968970, 2130969387, 2130969584 };
    public static final int[] STYLEABLE_L4 = { 2130969163 };
    public static final int[] STYLEABLE_M = { 2130969291, 2130969292, 2130969293 };
    public static final int[] STYLEABLE_M1 = { 16843015, 2130968721, 2130968731, 2130968732 };
    public static final int[] STYLEABLE_M2 = { 16842931, 16842996, 16842997, 16843137 };
    public static final int[] STYLEABLE_M4 = { 2130968691 };
    /**
     * Empty like STYLEABLE_D: it has length 0, so every indexed read throws. Code that loops over
     * it simply does nothing.
     */
    public static final int[] STYLEABLE_N = new int[0];
    /**
     * This array differs from STYLEABLE_Q1 in only a few values: it lacks 16843189, 16843190 and
     * 2130968956, and it ends with 2130969832, which Q1 does not have. Because of the first two,
     * 16843551 is at position 13 here but at position 15 in STYLEABLE_Q1.
     */
    public static final int[] STYLEABLE_N1 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968681, 2130968682, 2130968683, 2130968752, 2130968886, 2130968887, 2130968976, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969435, 2130969436, 2130969482, 2130969511, 2130969807, 2130969809, 2130969832 };
    public static final int[] STYLEABLE_N2 = { 2130969155, 2130969159 };
    public static final int[] STYLEABLE_O = { 16843033, 2130969611, 2130969763, 2130969764 };
    /**
     * This array contains the same long run from 2130969229 to 2130969282 as STYLEABLE_N1,
     * including 2130969260. It adds six consecutive low-band values, 16842965 to 16842969, after
     * 16842948.
     */
    public static final int[] STYLEABLE_O1 = { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968681, 2130968682, 2130968683, 2130968752, 2130968883, 2130968886, 2130968887, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969220, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969289 };
    public static final int[] STYLEABLE_O2 = { 16843436, 16843437 };
    /**
     * Its first five values appear in STYLEABLE_P4 at positions 1, 2, 4, 5 and 6. The last one,
     * 16843232, does not appear there, because STYLEABLE_P4 has 16843233 in its place.
     */
    public static final int[] STYLEABLE_O4 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static final int[] STYLEABLE_O4_2 = { 16842804, 16843087, 16843088, 2130968661, 2130968949, 2130968952, 2130968999, 2130969113, 2130969130, 2130969445, 2130969634, 2130969635, 2130969765 };
    public static final int[] STYLEABLE_P = { 16843074, 2130969757, 2130969758, 2130969759 };
    public static final int[] STYLEABLE_P1 = { 2130968889, 2130969515 };
    public static final int[] STYLEABLE_P2 = { 2130968654, 2130968655, 2130968656, 2130968657, 2130968661 };
    public static final int[] STYLEABLE_P4 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968610, 2130968612, 2130968627, 2130968890, 2130969148, 2130969149, 2130969454, 2130969579, 2130969789 };
    public static final int[] STYLEABLE_P4_2 = { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968630, 2130968631, 2130968643, 2130968651, 2130968661, 2130968800, 2130968881, 2130968951, 2130969118, 2130969122, 2130969130, 2130969150, 2130969219, 2130969531, 2130969532, 2130969556, 2130969557, 2130969558, 2130969641, 2130969650, 2130969825, 2130969833 };
    public static final int[] STYLEABLE_P7 = { 16842804, 2130969013, 2130969014 };
    public static final int[] STYLEABLE_Q = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    public static final int[] STYLEABLE_Q1 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968681, 2130968682, 2130968683, 2130968752, 2130968886, 2130968887, 2130968956, 2130968976, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969435, 2130969436, 2130969482, 2130969511, 2130969807, 2130969809 };
    /**
     * The single value 2130968684 is also the first entry of STYLEABLE_X1, which adds 2130968685
     * at position 1.
     */
    public static final int[] STYLEABLE_Q1_2 = { 2130968684 };
    public static final int[] STYLEABLE_Q2 = { 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333 };
    public static final int[] STYLEABLE_Q3 = { 2130969626, 2130969627 };
    public static final int[] STYLEABLE_Q4 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969527, 2130969636 };
    public static final int[] STYLEABLE_Q4_2 = { 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919 };
    public static final int[] STYLEABLE_R = { 16842804, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130968977, 2130968978, 2130968980, 2130968981, 2130968983, 2130968984, 2130968985, 2130968986, 2130969003, 2130969062, 2130969101, 2130969110, 2130969211, 2130969299, 2130969689, 2130969738 };
    public static final int[] STYLEABLE_R1 = { 2130969204, 2130969631 };
    public static final int[] STYLEABLE_R2 = { 16843296, 16843916, 2130968990, 2130969594, 2130969595, 2130969596, 2130969597 };
    public static final int[] STYLEABLE_R3 = { 2130968963, 2130968968, 2130968969, 2130968971, 2130969212 };
    public static final int[] STYLEABLE_R4 = { 2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969402 };
    /**
     * The first two values are the only ones below 2130968577. After them the entries climb
     * through the larger band, starting with a consecutive stretch from 2130968577 that leaves out
     * 2130968590.
     */
    public static final int[] STYLEABLE_S = { 16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968614, 2130968619, 2130968620, 2130968621, 2130968622, 2130968642, 2130968697, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968729, 2130968730, 2130968756, 2130968767, 2130968820, 2130968821, 2130968822, 2130968824, 2130968825, 2130968826, 2130968827, 2130968852, 2130968854, 2130968876, 2130968906, 2130968958, 2130968959, 2130968960, 2130968967, 2130968972, 2130968991, 2130968992, 2130968996, 2130968997, 2130968998, 2130969137, 2130969153, 2130969302, 2130969303, 2130969304, 2130969305, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969474, 2130969475, 2130969476, 2130969521, 2130969523, 2130969534, 2130969536, 2130969537, 2130969538, 2130969559, 2130969560, 2130969561, 2130969562, 2130969608, 2130969609, 2130969653, 2130969712, 2130969714, 2130969715, 2130969716, 2130969718, 2130969719, 2130969720, 2130969721, 2130969727, 2130969728, 2130969783, 2130969784, 2130969786, 2130969787, 2130969831, 2130969840, 2130969841, 2130969842, 2130969843, 2130969844, 2130969845, 2130969846, 2130969847, 2130969848, 2130969849 };
    /**
     * It contains 2130969271, the value that the long runs in STYLEABLE_K2, STYLEABLE_N1,
     * STYLEABLE_O1 and STYLEABLE_Q1 leave out.
     */
    public static final int[] STYLEABLE_S1 = { 16842931, 2130969224, 2130969225, 2130969226, 2130969271, 2130969283, 2130969284 };
    public static final int[] STYLEABLE_S1_2 = { 2130969192, 2130969300 };
    public static final int[] STYLEABLE_S3 = { 2130968731, 2130969826 };
    public static final int[] STYLEABLE_S4 = { 2130968632, 2130968976, 2130969434, 2130969436, 2130969482, 2130969807 };
    public static final int[] STYLEABLE_S5 = { 2130969733 };
    public static final int[] STYLEABLE_T = { 2130968641, 2130968653, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130969139, 2130969140, 2130969210, 2130969378, 2130969383, 2130969453, 2130969455, 2130969829, 2130969830 };
    public static final int[] STYLEABLE_T1 = { 2130968640, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968938, 2130968939 };
    public static final int[] STYLEABLE_T1_2 = { 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108 };
    public static final int[] STYLEABLE_T4 = { 2130969457, 2130969460 };
    public static final int[] STYLEABLE_T7 = { 16842927, 16843072, 2130968722, 2130968808, 2130968809, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130969318, 2130969320, 2130969377, 2130969388, 2130969443, 2130969444, 2130969522, 2130969642, 2130969644, 2130969645, 2130969766, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969775, 2130969777, 2130969778 };
    public static final int[] STYLEABLE_U = { 16843065, 2130969128, 2130969157, 2130969393, 2130969578, 2130969580, 2130969795, 2130969798, 2130969803 };
    public static final int[] STYLEABLE_U1 = { 2130968638, 2130968639, 2130968680, 2130968819, 2130968982, 2130969116, 2130969607, 2130969741 };
    public static final int[] STYLEABLE_U1_2 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969100, 2130969109, 2130969110, 2130969111, 2130969814 };
    public static final int[] STYLEABLE_U2 = { 16842766, 2130968757, 2130969563, 2130969600 };
    public static final int[] STYLEABLE_U3 = { 16843237, 2130968745, 2130968759, 2130968761, 2130968762, 2130968763, 2130968764, 2130969546, 2130969565, 2130969573, 2130969625, 2130969634, 2130969635 };
    public static final int[] STYLEABLE_U4 = { 2130968635, 2130968927, 2130969220, 2130969403, 2130969435, 2130969586 };
    /**
     * The 7 low-band values fill positions 0 to 6, and 2130968704 starts the larger band at
     * position 7. The next 11 entries step by one up to 2130968714.
     */
    public static final int[] STYLEABLE_U5 = { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968928, 2130968929, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969018, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969026, 2130969027, 2130969031, 2130969124, 2130969125, 2130969126, 2130969127, 2130969133, 2130969134, 2130969135, 2130969136, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969512, 2130969513, 2130969514, 2130969524, 2130969525, 2130969526, 2130969565, 2130969573, 2130969615, 2130969616, 2130969617, 2130969618, 2130969619, 2130969620, 2130969621, 2130969647, 2130969648, 2130969649 };
    public static final int[] STYLEABLE_U7 = { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968661 };
    /**
     * The single value 2130968999 also appears in STYLEABLE_A, STYLEABLE_A1, STYLEABLE_A4,
     * STYLEABLE_D_2, STYLEABLE_K, STYLEABLE_K5, STYLEABLE_O4_2, STYLEABLE_W1, STYLEABLE_Y4 and
     * STYLEABLE_Z2, each time at a different position.
     */
    public static final int[] STYLEABLE_V1 = { 2130968999 };
    public static final int[] STYLEABLE_V1_2 = { 16843017, 16843264, 2130969114 };
    /**
     * This pair of values also appears, adjacent and in this order, inside STYLEABLE_A1,
     * STYLEABLE_B5, STYLEABLE_C5, STYLEABLE_K5, STYLEABLE_U3, STYLEABLE_Z2 and STYLEABLE_Z4, among
     * others. Its position in each of those arrays depends on how many smaller values come before
     * it.
     */
    public static final int[] STYLEABLE_V3 = { 2130969565, 2130969573 };
    public static final int[] STYLEABLE_V4 = { 2130968947, 2130969221 };
    public static final int[] STYLEABLE_V5 = { 16842930, 16843126, 16843131, 16843362, 2130969522 };
    public static final int[] STYLEABLE_V7 = { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840 };
    public static final int[] STYLEABLE_W1 = { 2130968810, 2130968999, 2130969040, 2130969041, 2130969129, 2130969585, 2130969591 };
    public static final int[] STYLEABLE_W4 = { 2130969686, 2130969687, 2130969688 };
    public static final int[] STYLEABLE_W5 = { 16842960, 2130968888 };
    public static final int[] STYLEABLE_W7 = { 16842960, 2130968649, 2130968884, 2130968885, 2130968994, 2130969221, 2130969432, 2130969482, 2130969613, 2130969806, 2130969808 };
    public static final int[] STYLEABLE_X0 = { 2130968758, 2130968779, 2130968780, 2130968781, 2130969563, 2130969599, 2130969600 };
    public static final int[] STYLEABLE_X1 = { 2130968684, 2130968685 };
    public static final int[] STYLEABLE_X4 = { 16843093, 16843097, 16843173, 2130969324, 2130969565 };
    public static final int[] STYLEABLE_X5 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static final int[] STYLEABLE_X7 = { 2130968888, 2130969540, 2130969541, 2130969542, 2130969543 };
    public static final int[] STYLEABLE_Y0 = { 2130969158, 2130969160, 2130969161 };
    public static final int[] STYLEABLE_Y3 = { 2130969744, 2130969745, 2130969746, 2130969747, 2130969799, 2130969800, 2130969801 };
    public static final int[] STYLEABLE_Y4 = { 2130968613, 2130968661, 2130968999, 2130969171, 2130969172, 2130969177, 2130969178, 2130969182, 2130969183, 2130969184, 2130969196, 2130969197, 2130969198, 2130969199, 2130969208, 2130969388 };
    public static final int[] STYLEABLE_Y5 = { 16843161 };
    public static final int[] STYLEABLE_Y7 = { 16842752, 16842970, 2130969467, 2130969470, 2130969740 };
    /**
     * This array equals STYLEABLE_A2 with 16842960 inserted at position 1, which pushes 16842961
     * to position 2.
     */
    public static final int[] STYLEABLE_Z1 = { 16842755, 16842960, 16842961 };
    public static final int[] STYLEABLE_Z2 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968661, 2130968662, 2130968914, 2130968999, 2130969142, 2130969144, 2130969145, 2130969146, 2130969148, 2130969149, 2130969546, 2130969565, 2130969573, 2130969634, 2130969635, 2130969781 };
    public static final int[] STYLEABLE_Z2_2 = { 16843277, 2130968661, 2130968943, 2130968944, 2130968945, 2130968946, 2130969451, 2130969535, 2130969850, 2130969851, 2130969852 };
    public static final int[] STYLEABLE_Z3 = { 16843958, 16844159, 2130969299 };
    public static final int[] STYLEABLE_Z4 = { 2130969122, 2130969180, 2130969390, 2130969466, 2130969471, 2130969473, 2130969565, 2130969573 };
    public static final int[] STYLEABLE_Z5 = { 2130968953 };
    /**
     * The three values are those at positions 0, 6 and 7 of STYLEABLE_Z2. Here they sit at 0, 1
     * and 2, so the same position cannot be used to read both arrays.
     */
    public static final int[] STYLEABLE_Z7 = { 16842964, 2130968661, 2130968662 };

}
