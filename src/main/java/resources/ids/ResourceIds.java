/*
 * Holds only static data: int fields whose values are positions from 0 to 73, and int arrays of id
 * values that those positions can select from. Nothing here ties a given position field to a given
 * array, so the code that reads them makes that pairing. The class is abstract and every member is
 * static, so callers reach everything through the class name and never need an instance. Every
 * field is public and non-final, so any code can reassign a position, or replace or overwrite an
 * array, and all readers see the change because they share one static copy. All values are set
 * when the class is first initialized, and no initializer reads another field.
 */
package resources.ids;

// Styleable attribute index constants and the attribute id arrays they index into.
public abstract class ResourceIds
{
    /**
     * Fields are listed by letter and then by digit suffix, not by value, so each suffix forms its
     * own series and neighbouring lines mostly belong to different series. The uppercase suffix-0
     * series runs without gaps from resIdA0 = 12 to resIdZ0 = 37, one step per letter, so resIdK0
     * is 12 + 10 = 22. Because the fields are not final, none of them is a constant expression, so
     * they cannot be switch case labels. Other classes read the current value each time.
     */
    public static int resIdA0 = 12;
    /**
     * The uppercase suffix-2 series does not rise with the letter. resIdA2 and resIdB2 are 5 and
     * 6. resIdD2 restarts at 0 and climbs one per letter to resIdT2 = 16, and resIdU2 jumps to 19.
     * resIdY2 and resIdZ2 start over at 0 and 1. resIdA2 and resIdI2 both hold 5, so with the same
     * array they read the same slot.
     */
    public static int resIdA2 = 5;
    /**
     * The uppercase suffix-4 series climbs by one per letter with no gaps, from resIdA4 = 3 to
     * resIdZ4 = 28. For example, M is twelve letters after A, so resIdM4 is 3 + 12 = 15.
     */
    public static int resIdA4 = 3;
    /**
     * The uppercase suffix-5 series restarts several times: A5 to G5 hold 3 to 9, J5 to N5 hold 2
     * to 6, and R5 to Z5 hold 0 to 8. So resIdA5, resIdK5 and resIdU5 all equal 3. A search by the
     * number finds several fields, and only the name shows which one a caller used.
     */
    public static int resIdA5 = 3;
    /**
     * In the suffix-7 fields, the lowercase letters take 25 to 50, and uppercase A7 to K7 go on
     * with 51 to 61. L7 is 64, not 62, and the run ends at resIdU7 = 73. W7, X7 and Y7 start over
     * at 0, 1 and 2, so the letter does not give the value. 73 is the largest index held by any
     * field. Only an array with at least 74 entries, such as styleableA6, can be read there; a
     * shorter one throws ArrayIndexOutOfBoundsException.
     */
    public static int resIdA7 = 51;
    public static int resIdB0 = 13;
    /**
     * The uppercase suffix-1 series starts with resIdB1 = 0 and resIdC1 = 1. It restarts at
     * resIdE1 = 0, climbs one per letter to resIdQ1 = 12, then skips to resIdR1 = 15 and resIdS1 =
     * 16. resIdU1 and resIdZ1 are both 0 again.
     */
    public static int resIdB1 = 0;
    public static int resIdB2 = 6;
    /**
     * Uppercase suffix-3 values go from resIdB3 = 0 up to resIdF3 = 4. They skip 5, so resIdG3 is
     * 6, and climb to resIdK3 = 10. They then restart at 0 three times, at O3, R3 and V3, and the
     * last run ends with resIdZ3 = 4.
     */
    public static int resIdB3 = 0;
    public static int resIdB4 = 4;
    public static int resIdB5 = 4;
    /**
     * The uppercase suffix-6 series has no gaps from resIdB6 = 0 to resIdZ6 = 24, one step per
     * letter. Each value is the letter's distance after B, so resIdP6 is 14 because P is fourteen
     * letters after B.
     */
    public static int resIdB6 = 0;
    public static int resIdB7 = 52;
    public static int resIdC0 = 14;
    public static int resIdC1 = 1;
    public static int resIdC3 = 1;
    public static int resIdC4 = 5;
    public static int resIdC5 = 5;
    public static int resIdC6 = 1;
    public static int resIdC7 = 53;
    public static int resIdD0 = 15;
    public static int resIdD2 = 0;
    public static int resIdD3 = 2;
    public static int resIdD4 = 6;
    public static int resIdD5 = 6;
    public static int resIdD6 = 2;
    public static int resIdD7 = 54;
    public static int resIdE0 = 16;
    public static int resIdE1 = 0;
    public static int resIdE2 = 1;
    public static int resIdE3 = 3;
    public static int resIdE4 = 7;
    public static int resIdE5 = 7;
    public static int resIdE6 = 3;
    public static int resIdE7 = 55;
    public static int resIdF0 = 17;
    public static int resIdF1 = 1;
    public static int resIdF2 = 2;
    public static int resIdF3 = 4;
    public static int resIdF4 = 8;
    public static int resIdF5 = 8;
    public static int resIdF6 = 4;
    public static int resIdF7 = 56;
    public static int resIdG0 = 18;
    public static int resIdG1 = 2;
    public static int resIdG2 = 3;
    public static int resIdG3 = 6;
    public static int resIdG4 = 9;
    public static int resIdG5 = 9;
    public static int resIdG6 = 5;
    public static int resIdG7 = 57;
    public static int resIdH0 = 19;
    public static int resIdH1 = 3;
    public static int resIdH2 = 4;
    public static int resIdH3 = 7;
    public static int resIdH4 = 10;
    public static int resIdH6 = 6;
    public static int resIdH7 = 58;
    public static int resIdI0 = 20;
    public static int resIdI1 = 4;
    public static int resIdI2 = 5;
    public static int resIdI3 = 8;
    public static int resIdI4 = 11;
    public static int resIdI6 = 7;
    public static int resIdI7 = 59;
    public static int resIdJ0 = 21;
    public static int resIdJ1 = 5;
    public static int resIdJ2 = 6;
    public static int resIdJ3 = 9;
    public static int resIdJ4 = 12;
    public static int resIdJ5 = 2;
    public static int resIdJ6 = 8;
    public static int resIdJ7 = 60;
    /**
     * The unsuffixed uppercase fields run from resIdK = 0 to resIdZ = 15 in letter order with no
     * gaps. So resIdK equals resIdB1, resIdB3, resIdB6 and others, but equal values pick the same
     * slot only when used with the same array.
     */
    public static int resIdK = 0;
    public static int resIdK0 = 22;
    public static int resIdK1 = 6;
    public static int resIdK2 = 7;
    public static int resIdK3 = 10;
    public static int resIdK4 = 13;
    public static int resIdK5 = 3;
    public static int resIdK6 = 9;
    public static int resIdK7 = 61;
    public static int resIdL = 1;
    public static int resIdL0 = 23;
    public static int resIdL1 = 7;
    public static int resIdL2 = 8;
    public static int resIdL4 = 14;
    public static int resIdL5 = 4;
    public static int resIdL6 = 10;
    public static int resIdL7 = 64;
    public static int resIdM = 2;
    public static int resIdM0 = 24;
    public static int resIdM1 = 8;
    public static int resIdM2 = 9;
    public static int resIdM4 = 15;
    public static int resIdM5 = 5;
    public static int resIdM6 = 11;
    public static int resIdM7 = 65;
    public static int resIdN = 3;
    public static int resIdN0 = 25;
    public static int resIdN1 = 9;
    public static int resIdN2 = 10;
    public static int resIdN4 = 16;
    public static int resIdN5 = 6;
    public static int resIdN6 = 12;
    public static int resIdN7 = 66;
    public static int resIdO = 4;
    public static int resIdO0 = 26;
    public static int resIdO1 = 10;
    public static int resIdO2 = 11;
    public static int resIdO3 = 0;
    public static int resIdO4 = 17;
    public static int resIdO6 = 13;
    public static int resIdO7 = 67;
    public static int resIdP = 5;
    public static int resIdP0 = 27;
    public static int resIdP1 = 11;
    public static int resIdP2 = 12;
    public static int resIdP3 = 1;
    public static int resIdP4 = 18;
    public static int resIdP6 = 14;
    public static int resIdP7 = 68;
    public static int resIdQ = 6;
    public static int resIdQ0 = 28;
    public static int resIdQ1 = 12;
    public static int resIdQ2 = 13;
    public static int resIdQ4 = 19;
    public static int resIdQ6 = 15;
    public static int resIdQ7 = 69;
    public static int resIdR = 7;
    public static int resIdR0 = 29;
    public static int resIdR1 = 15;
    public static int resIdR2 = 14;
    public static int resIdR3 = 0;
    public static int resIdR4 = 20;
    public static int resIdR5 = 0;
    public static int resIdR6 = 16;
    public static int resIdR7 = 70;
    public static int resIdS = 8;
    public static int resIdS0 = 30;
    public static int resIdS1 = 16;
    public static int resIdS2 = 15;
    public static int resIdS3 = 1;
    public static int resIdS4 = 21;
    public static int resIdS5 = 1;
    public static int resIdS6 = 17;
    public static int resIdS7 = 71;
    public static int resIdT = 9;
    public static int resIdT0 = 31;
    public static int resIdT2 = 16;
    public static int resIdT4 = 22;
    public static int resIdT5 = 2;
    public static int resIdT6 = 18;
    public static int resIdT7 = 72;
    public static int resIdU = 10;
    public static int resIdU0 = 32;
    public static int resIdU1 = 0;
    public static int resIdU2 = 19;
    public static int resIdU4 = 23;
    public static int resIdU5 = 3;
    public static int resIdU6 = 19;
    public static int resIdU7 = 73;
    public static int resIdV = 11;
    public static int resIdV0 = 33;
    public static int resIdV2 = 20;
    public static int resIdV3 = 0;
    public static int resIdV4 = 24;
    public static int resIdV5 = 4;
    public static int resIdV6 = 20;
    public static int resIdW = 12;
    public static int resIdW0 = 34;
    public static int resIdW2 = 21;
    public static int resIdW3 = 1;
    public static int resIdW4 = 25;
    public static int resIdW5 = 5;
    public static int resIdW6 = 21;
    public static int resIdW7 = 0;
    public static int resIdX = 13;
    public static int resIdX0 = 35;
    public static int resIdX3 = 2;
    public static int resIdX4 = 26;
    public static int resIdX5 = 6;
    public static int resIdX6 = 22;
    public static int resIdX7 = 1;
    public static int resIdY = 14;
    public static int resIdY0 = 36;
    public static int resIdY2 = 0;
    public static int resIdY3 = 3;
    public static int resIdY4 = 27;
    public static int resIdY5 = 7;
    public static int resIdY6 = 23;
    public static int resIdY7 = 2;
    public static int resIdZ = 15;
    public static int resIdZ0 = 37;
    public static int resIdZ1 = 0;
    public static int resIdZ2 = 1;
    public static int resIdZ3 = 4;
    public static int resIdZ4 = 28;
    public static int resIdZ5 = 8;
    public static int resIdZ6 = 24;
    /**
     * The lowercase suffix-0 fields climb from resIdLowerA0 = 16 to resIdLowerG0 = 22, then skip
     * 23, so resIdLowerH0 is 24. Later letters restart low: resIdLowerM0 and resIdLowerP0 are both
     * 0, and resIdLowerQ0 is 1. resIdLowerR0 skips to 3, and the rest climb by one to resIdLowerZ0
     * = 11.
     */
    public static int resIdLowerA0 = 16;
    /**
     * Lowercase suffix-1 values fall into three runs. resIdLowerA1 to resIdLowerC1 hold 39 to 41.
     * The G1/H1 group and the J1/K1/L1 group each restart at 0, so resIdLowerG1 and resIdLowerJ1
     * both read slot 0.
     */
    public static int resIdLowerA1 = 39;
    /**
     * Lowercase suffix-2 fields hold 1 and 2 for A and B, then V to Z run 0 to 4. So resIdLowerA2
     * and resIdLowerW2 are both 1.
     */
    public static int resIdLowerA2 = 1;
    /**
     * Lowercase suffix-3 values rise from 2 at resIdLowerA3 to 5 at resIdLowerD3, then restart at
     * resIdLowerF3 = 1 and climb to resIdLowerJ3 = 5. They skip 6, so resIdLowerK3 is 7, and reach
     * resIdLowerN3 = 10. A last run starts at resIdLowerP3 = 0 and ends at resIdLowerY3 = 9.
     */
    public static int resIdLowerA3 = 2;
    /**
     * Lowercase A5 to E5 hold 31 to 35. resIdLowerL5, resIdLowerP5, resIdLowerR5, resIdLowerT5 and
     * resIdLowerX5 are all 0, followed by resIdLowerY5 = 1 and resIdLowerZ5 = 2. A field equal to
     * 0 still needs an array with at least one entry: against a zero-length array such as
     * styleableLowerD, even index 0 throws.
     */
    public static int resIdLowerA5 = 31;
    /**
     * resIdLowerA6 is 9, and L6 to V6 run 0 to 10. W6 and X6 then step by two to 12 and 14, and
     * resIdLowerZ6 restarts at 0. So resIdLowerA6 and resIdLowerU6 share the value 9.
     */
    public static int resIdLowerA6 = 9;
    public static int resIdLowerA7 = 25;
    public static int resIdLowerB0 = 17;
    public static int resIdLowerB1 = 40;
    public static int resIdLowerB2 = 2;
    public static int resIdLowerB3 = 3;
    /**
     * Lowercase suffix-4 fields come in short runs, and all but the last start at 0. B4 to D4 give
     * 0 to 2, G4 to K4 give 0 to 4, and Y4 and Z4 give 1 and 2.
     */
    public static int resIdLowerB4 = 0;
    public static int resIdLowerB5 = 32;
    public static int resIdLowerB7 = 26;
    public static int resIdLowerC0 = 18;
    public static int resIdLowerC1 = 41;
    public static int resIdLowerC3 = 4;
    public static int resIdLowerC4 = 1;
    public static int resIdLowerC5 = 33;
    public static int resIdLowerC7 = 27;
    public static int resIdLowerD0 = 19;
    public static int resIdLowerD3 = 5;
    public static int resIdLowerD4 = 2;
    public static int resIdLowerD5 = 34;
    public static int resIdLowerD7 = 28;
    public static int resIdLowerE0 = 20;
    public static int resIdLowerE5 = 35;
    public static int resIdLowerE7 = 29;
    public static int resIdLowerF0 = 21;
    public static int resIdLowerF3 = 1;
    public static int resIdLowerF7 = 30;
    public static int resIdLowerG0 = 22;
    public static int resIdLowerG1 = 0;
    public static int resIdLowerG3 = 2;
    public static int resIdLowerG4 = 0;
    public static int resIdLowerG7 = 31;
    public static int resIdLowerH0 = 24;
    public static int resIdLowerH1 = 1;
    public static int resIdLowerH3 = 3;
    public static int resIdLowerH4 = 1;
    public static int resIdLowerH7 = 32;
    public static int resIdLowerI3 = 4;
    public static int resIdLowerI4 = 2;
    public static int resIdLowerI7 = 33;
    public static int resIdLowerJ1 = 0;
    public static int resIdLowerJ3 = 5;
    public static int resIdLowerJ4 = 3;
    public static int resIdLowerJ7 = 34;
    public static int resIdLowerK1 = 1;
    public static int resIdLowerK3 = 7;
    public static int resIdLowerK4 = 4;
    public static int resIdLowerK7 = 35;
    /**
     * The unsuffixed lowercase fields run 0 to 8 from resIdLowerL to resIdLowerT, then restart at
     * 0, 1 and 2 for resIdLowerW, X and Y.
     */
    public static int resIdLowerL = 0;
    public static int resIdLowerL1 = 2;
    public static int resIdLowerL3 = 8;
    public static int resIdLowerL5 = 0;
    public static int resIdLowerL6 = 0;
    public static int resIdLowerL7 = 36;
    public static int resIdLowerM = 1;
    public static int resIdLowerM0 = 0;
    public static int resIdLowerM3 = 9;
    public static int resIdLowerM6 = 1;
    public static int resIdLowerM7 = 37;
    public static int resIdLowerN = 2;
    public static int resIdLowerN3 = 10;
    public static int resIdLowerN6 = 2;
    public static int resIdLowerN7 = 38;
    public static int resIdLowerO = 3;
    public static int resIdLowerO6 = 3;
    public static int resIdLowerO7 = 39;
    public static int resIdLowerP = 4;
    public static int resIdLowerP0 = 0;
    public static int resIdLowerP3 = 0;
    public static int resIdLowerP5 = 0;
    public static int resIdLowerP6 = 4;
    public static int resIdLowerP7 = 40;
    public static int resIdLowerQ = 5;
    public static int resIdLowerQ0 = 1;
    public static int resIdLowerQ3 = 1;
    public static int resIdLowerQ6 = 5;
    public static int resIdLowerQ7 = 41;
    public static int resIdLowerR = 6;
    public static int resIdLowerR0 = 3;
    public static int resIdLowerR3 = 2;
    public static int resIdLowerR5 = 0;
    public static int resIdLowerR6 = 6;
    public static int resIdLowerR7 = 42;
    public static int resIdLowerS = 7;
    public static int resIdLowerS0 = 4;
    public static int resIdLowerS3 = 3;
    public static int resIdLowerS6 = 7;
    public static int resIdLowerS7 = 43;
    public static int resIdLowerT = 8;
    public static int resIdLowerT0 = 5;
    public static int resIdLowerT3 = 4;
    public static int resIdLowerT5 = 0;
    public static int resIdLowerT6 = 8;
    public static int resIdLowerT7 = 44;
    public static int resIdLowerU0 = 6;
    public static int resIdLowerU3 = 5;
    public static int resIdLowerU6 = 9;
    public static int resIdLowerU7 = 45;
    public static int resIdLowerV0 = 7;
    public static int resIdLowerV2 = 0;
    public static int resIdLowerV3 = 6;
    public static int resIdLowerV6 = 10;
    public static int resIdLowerV7 = 46;
    public static int resIdLowerW = 0;
    public static int resIdLowerW0 = 8;
    public static int resIdLowerW2 = 1;
    public static int resIdLowerW3 = 7;
    public static int resIdLowerW6 = 12;
    public static int resIdLowerW7 = 47;
    public static int resIdLowerX = 1;
    public static int resIdLowerX0 = 9;
    public static int resIdLowerX2 = 2;
    public static int resIdLowerX3 = 8;
    public static int resIdLowerX5 = 0;
    public static int resIdLowerX6 = 14;
    public static int resIdLowerX7 = 48;
    public static int resIdLowerY = 2;
    public static int resIdLowerY0 = 10;
    public static int resIdLowerY2 = 3;
    public static int resIdLowerY3 = 9;
    public static int resIdLowerY4 = 1;
    public static int resIdLowerY5 = 1;
    public static int resIdLowerY7 = 49;
    public static int resIdLowerZ0 = 11;
    public static int resIdLowerZ2 = 4;
    public static int resIdLowerZ4 = 2;
    public static int resIdLowerZ5 = 2;
    public static int resIdLowerZ6 = 0;
    public static int resIdLowerZ7 = 50;
    /**
     * Each array field refers to its own array object, created once when the class initializes.
     * All readers share that object, so storing into an element changes it for every reader, while
     * assigning a new array to the field affects only later reads. The fields are not volatile, so
     * a change made on one thread after initialization is only surely seen by another thread
     * through some other synchronization. Valid indices run from 0 to length minus one. This array
     * has 29 entries, so index 29 or more throws ArrayIndexOutOfBoundsException.
     */
    public static int[] styleableLowerA = new int[] { 2130968648, 2130968655, 2130968656, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130968940, 2130968959, 2130968960, 2130968992, 2130969123, 2130969131, 2130969137, 2130969138, 2130969143, 2130969161, 2130969187, 2130969312, 2130969444, 2130969494, 2130969501, 2130969502, 2130969623, 2130969627, 2130969763, 2130969777 };
    /**
     * A one-entry array accepts only index 0. An index field holding 1 or more, such as resIdL =
     * 1, throws when used with it.
     */
    public static int[] styleableLowerB = new int[] { 16842931 };
    public static int[] styleableLowerC = new int[] { 16843071 };
    /**
     * This array has zero length, so a loop over it does nothing and any index, even 0, throws
     * ArrayIndexOutOfBoundsException. styleableLowerZ also has zero length, but each new int[0] is
     * its own object, so styleableLowerD == styleableLowerZ is false.
     */
    public static int[] styleableLowerD = new int[0];
    /**
     * The first two values, 2130968648 and 2130968655, are also the first two of styleableLowerA,
     * so indices 0 and 1 read the same numbers in both. From index 2 on they differ: 2130968809
     * here, 2130968656 there.
     */
    public static int[] styleableLowerE = new int[] { 2130968648, 2130968655, 2130968809, 2130969123, 2130969627, 2130969777 };
    public static int[] styleableLowerF = new int[] { 2130969019, 2130969169 };
    /**
     * The values fall into two sizes: a few near 16.8 million come first, then several near 2.13
     * billion, rising through the array. Even large entries such as 2130969849 in styleableLowerE3
     * stay below Integer.MAX_VALUE (2147483647), so they fit an int without wrapping.
     */
    public static int[] styleableLowerG = new int[] { 16842994, 2130968725, 2130968728, 2130969301, 2130969302, 2130969440, 2130969565, 2130969573 };
    /**
     * Holds the same six values in the same order as styleableLowerD6, but the two are distinct
     * objects. Writing an element of one leaves the other unchanged, and == between them is false;
     * Arrays.equals compares their contents.
     */
    public static int[] styleableLowerH = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * Its last value, 16843161, is also the first entry of styleableLowerJ and the only entry of
     * styleableLowerE6. It sits at index 1 here but at index 0 in those two.
     */
    public static int[] styleableLowerI = new int[] { 16842960, 16843161 };
    public static int[] styleableLowerJ = new int[] { 16843161, 16843849, 16843850, 16843851 };
    /**
     * Nine entries, so indices 0 to 8. resIdLowerT = 8 fits, but resIdN1 = 9 would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] styleableLowerK = new int[] { 16842964, 16843919, 16844096, 2130968992, 2130969020, 2130969290, 2130969291, 2130969292, 2130969613 };
    public static int[] styleableLowerU = new int[] { 2130969604, 2130969605, 2130969609, 2130969610 };
    public static int[] styleableLowerV = new int[] { 2130969286, 2130969287, 2130969288 };
    public static int[] styleableLowerZ = new int[0];
    public static int[] styleableA = new int[] { 16843033, 2130969592, 2130969760, 2130969761 };
    public static int[] styleableB = new int[] { 16843074, 2130969754, 2130969755, 2130969756 };
    public static int[] styleableC = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    /**
     * Index 0 holds 16842804, as it does in styleableC, styleableLowerO0, styleableLowerA4,
     * styleableLowerU5, styleableLowerV5, styleableV7 and styleableLowerA8. Any index field equal
     * to 0 reads that same number from each of these arrays.
     */
    public static int[] styleableD = new int[] { 16842804, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968972, 2130968973, 2130968974, 2130968975, 2130968977, 2130968978, 2130968979, 2130968980, 2130968996, 2130969052, 2130969088, 2130969097, 2130969215, 2130969294, 2130969669, 2130969724 };
    /**
     * With well over a hundred entries, this array is long enough for every index field in the
     * class, since none exceeds 73. Many values come in consecutive runs: 2130968578 to 2130968590
     * fill indices 2 to 14.
     */
    public static int[] styleableE = new int[] { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968617, 2130968618, 2130968619, 2130968620, 2130968639, 2130968698, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968729, 2130968730, 2130968757, 2130968768, 2130968822, 2130968823, 2130968824, 2130968826, 2130968827, 2130968828, 2130968829, 2130968854, 2130968856, 2130968877, 2130968909, 2130968956, 2130968957, 2130968958, 2130968962, 2130968967, 2130968985, 2130968986, 2130968989, 2130968990, 2130968991, 2130969137, 2130969154, 2130969297, 2130969298, 2130969299, 2130969300, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969471, 2130969472, 2130969473, 2130969493, 2130969495, 2130969509, 2130969511, 2130969512, 2130969513, 2130969537, 2130969538, 2130969539, 2130969540, 2130969584, 2130969585, 2130969634, 2130969692, 2130969694, 2130969695, 2130969696, 2130969698, 2130969699, 2130969700, 2130969701, 2130969712, 2130969713, 2130969780, 2130969781, 2130969783, 2130969784, 2130969822, 2130969837, 2130969838, 2130969839, 2130969840, 2130969841, 2130969842, 2130969843, 2130969844, 2130969845, 2130969846 };
    public static int[] styleableF = new int[] { 2130968637, 2130968649, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130969140, 2130969141, 2130969214, 2130969370, 2130969374, 2130969450, 2130969452, 2130969820, 2130969821 };
    public static int[] styleableG = new int[] { 16843065, 2130968625, 2130969128, 2130969163, 2130969168, 2130969384, 2130969557, 2130969559, 2130969582, 2130969792, 2130969795, 2130969802, 2130969836 };
    public static int[] styleableH = new int[] { 2130968616, 2130968657, 2130968992, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969132, 2130969380, 2130969443, 2130969463, 2130969465, 2130969466, 2130969523 };
    public static int[] styleableI = new int[] { 16843072, 2130968883, 2130969180, 2130969544, 2130969552 };
    /**
     * Indices 0 to 4 match styleableI5 exactly. At index 5 they part: 2130968684 here, 2130968911
     * there.
     */
    public static int[] styleableJ = new int[] { 16843039, 16843040, 16843840, 2130968657, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968690, 2130968691, 2130968692, 2130968693, 2130969105, 2130969317, 2130969318, 2130969319, 2130969463, 2130969465, 2130969466, 2130969470, 2130969544, 2130969552, 2130969556 };
    public static int[] styleableLowerI0 = new int[] { 2130968621 };
    public static int[] styleableLowerJ0 = new int[] { 2130969508, 2130969555 };
    /**
     * The run 2130968900 to 2130968906 here skips 2130968902 and 2130968905, which styleableH5
     * includes. So the same value lands at different indices: 2130968906 is at index 12 here and
     * at index 6 in styleableH5.
     */
    public static int[] styleableLowerK0 = new int[] { 16843071, 16843072, 2130968733, 2130968734, 2130968735, 2130968737, 2130968738, 2130968739, 2130968900, 2130968901, 2130968903, 2130968904, 2130968906 };
    public static int[] styleableLowerL0 = new int[] { 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751 };
    public static int[] styleableLowerN0 = new int[] { 16843016, 2130968754, 2130968755, 2130968756 };
    public static int[] styleableLowerO0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968760, 2130968761, 2130968765, 2130968766, 2130968769, 2130968770, 2130968771, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968784, 2130968785, 2130968786, 2130968788, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130969008, 2130969129, 2130969144, 2130969148, 2130969525, 2130969544, 2130969552, 2130969562, 2130969714, 2130969729 };
    public static int[] styleableLowerD1 = new int[] { 2130968759, 2130968780, 2130968781, 2130968782, 2130969541, 2130969574, 2130969575 };
    public static int[] styleableLowerE1 = new int[] { 2130969160, 2130969162, 2130969164, 2130969166, 2130969167 };
    public static int[] styleableLowerF1 = new int[] { 2130968798, 2130968801 };
    public static int[] styleableLowerI1 = new int[] { 2130968799, 2130969348, 2130969542 };
    public static int[] styleableLowerM1 = new int[] { 2130968813, 2130968814, 2130968815, 2130968907, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969037, 2130969099, 2130969373, 2130969531, 2130969533, 2130969614, 2130969763, 2130969765, 2130969766, 2130969773, 2130969776, 2130969779 };
    public static int[] styleableLowerN1 = new int[] { 2130969224, 2130969225 };
    public static int[] styleableLowerO1 = new int[] { 16843173, 16843551, 16844359, 2130968622, 2130969210 };
    public static int[] styleableLowerP1 = new int[] { 16843015, 2130968722, 2130968731, 2130968732 };
    /**
     * This array, styleableLowerR1 and styleableLowerT1 share a long stretch of values from
     * 2130969226 upward. Their earlier entries differ, so the same index usually reads different
     * values in each of them.
     */
    public static int[] styleableLowerQ1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968629, 2130968678, 2130968679, 2130968680, 2130968753, 2130968888, 2130968889, 2130968971, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969118, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969284, 2130969289, 2130969434, 2130969435, 2130969479, 2130969486, 2130969491, 2130969503, 2130969504, 2130969505, 2130969805, 2130969807, 2130969809, 2130969827 };
    /**
     * Index 2 holds 16842966, which appears in neither styleableLowerQ1 nor styleableLowerT1. From
     * there on, an index chosen for one of those arrays points at a different value here.
     */
    public static int[] styleableLowerR1 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968678, 2130968679, 2130968680, 2130968753, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968885, 2130968888, 2130968889, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969118, 2130969218, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969284, 2130969285, 2130969289 };
    public static int[] styleableLowerS1 = new int[] { 2130968891, 2130969490 };
    /**
     * Up to index 12 this matches styleableLowerQ1, but it then inserts 16843189 and 16843190. So
     * index 13 is 16843189 here and 16843551 there, and later shared values sit at other indices.
     * It also leaves out 2130969244 and 2130969267, both present in styleableLowerQ1, which shifts
     * positions again.
     */
    public static int[] styleableLowerT1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968629, 2130968678, 2130968679, 2130968680, 2130968753, 2130968884, 2130968888, 2130968889, 2130968955, 2130968971, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969118, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969268, 2130969269, 2130969270, 2130969271, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969284, 2130969289, 2130969434, 2130969435, 2130969479, 2130969486, 2130969491, 2130969505, 2130969602, 2130969807, 2130969809 };
    public static int[] styleableLowerU1 = new int[] { 2130969209, 2130969612 };
    public static int[] styleableLowerV1 = new int[] { 16842931, 2130969221, 2130969222, 2130969223, 2130969272, 2130969282, 2130969283 };
    public static int[] styleableLowerW1 = new int[] { 2130968636, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968941, 2130968942, 2130968943, 2130969382 };
    public static int[] styleableLowerX1 = new int[] { 2130968634, 2130968635, 2130968677, 2130968821, 2130968976, 2130969104, 2130969583, 2130969735 };
    /**
     * Its one value, 2130968992, appears in many arrays at different positions. For example, it is
     * at index 12 of styleableLowerA, index 2 of styleableH and index 1 of styleableLowerZ1.
     */
    public static int[] styleableLowerY1 = new int[] { 2130968992 };
    public static int[] styleableLowerZ1 = new int[] { 2130968812, 2130968992, 2130969030, 2130969031, 2130969129, 2130969562, 2130969566 };
    public static int[] styleableA1 = new int[] { 2130968681, 2130968682 };
    public static int[] styleableD1 = new int[] { 16842766, 2130968657, 2130968658, 2130968697, 2130968992, 2130969008, 2130969045, 2130969046, 2130969129, 2130969142, 2130969372, 2130969500, 2130969525, 2130969544, 2130969552, 2130969562, 2130969816 };
    /**
     * Holds only 2130968681, which is also index 0 of styleableA1. The two are still separate
     * arrays, of lengths 1 and 2.
     */
    public static int[] styleableT1 = new int[] { 2130968681 };
    public static int[] styleableV1 = new int[] { 2130969139, 2130969295 };
    public static int[] styleableW1 = new int[] { 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095 };
    public static int[] styleableX1 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969087, 2130969096, 2130969097, 2130969098, 2130969814 };
    public static int[] styleableY1 = new int[] { 16843017, 16843264, 2130969101 };
    public static int[] styleableLowerC2 = new int[] { 16842755, 16842960, 16842961 };
    /**
     * Like styleableLowerC2 without its middle value. Index 1 reads 16842961 here but 16842960 in
     * styleableLowerC2, and index 2 exists only there.
     */
    public static int[] styleableLowerD2 = new int[] { 16842755, 16842961 };
    public static int[] styleableLowerE2 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static int[] styleableLowerF2 = new int[] { 16843173, 16844052 };
    public static int[] styleableLowerG2 = new int[] { 2130968624, 2130968694, 2130968716, 2130968908, 2130968929, 2130969155, 2130969156, 2130969157, 2130969158, 2130969461, 2130969527, 2130969528, 2130969529, 2130969829 };
    public static int[] styleableLowerH2 = new int[] { 2130969317, 2130969318, 2130969319, 2130969463, 2130969465, 2130969466, 2130969468, 2130969470 };
    public static int[] styleableLowerI2 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968933, 2130969102, 2130969434, 2130969436, 2130969805, 2130969807, 2130969809 };
    public static int[] styleableLowerJ2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968933, 2130969102, 2130969434, 2130969436, 2130969807, 2130969809, 2130969831, 2130969832, 2130969833, 2130969834, 2130969835 };
    public static int[] styleableLowerK2 = new int[] { 2130968933, 2130968971, 2130969102, 2130969207, 2130969436, 2130969479, 2130969481, 2130969482, 2130969483, 2130969484, 2130969576, 2130969807 };
    /**
     * The first sixteen entries, indices 0 to 15, match styleableLowerJ2. From index 16 they
     * differ: 2130969830 here, 2130969831 there. Both arrays have 21 entries.
     */
    public static int[] styleableLowerL2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968933, 2130969102, 2130969434, 2130969436, 2130969807, 2130969809, 2130969830, 2130969831, 2130969832, 2130969833, 2130969834 };
    public static int[] styleableLowerM2 = new int[] { 2130969102, 2130969436, 2130969437, 2130969438, 2130969453, 2130969455, 2130969456, 2130969811, 2130969812, 2130969813, 2130969824, 2130969825, 2130969826 };
    public static int[] styleableLowerN2 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968678, 2130968679, 2130968680, 2130968753, 2130968888, 2130968889, 2130969118, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969284, 2130969289, 2130969371, 2130969376, 2130969383, 2130969387 };
    public static int[] styleableLowerO2 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968960, 2130968965, 2130969378, 2130969560 };
    public static int[] styleableLowerP2 = new int[] { 16842931, 16842996, 16842997, 16843137 };
    public static int[] styleableLowerQ2 = new int[] { 2130969159, 2130969165, 2130969801 };
    public static int[] styleableLowerR2 = new int[] { 16843436, 16843437 };
    public static int[] styleableLowerS2 = new int[] { 2130968650, 2130968651, 2130968652, 2130968653, 2130968657 };
    public static int[] styleableLowerT2 = new int[] { 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325 };
    public static int[] styleableLowerU2 = new int[] { 16843296, 16843916, 2130968984, 2130969569, 2130969570, 2130969571, 2130969572 };
    public static int[] styleableC2 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968917, 2130968992, 2130969143, 2130969145, 2130969146, 2130969147, 2130969149, 2130969150, 2130969525, 2130969544, 2130969552, 2130969615, 2130969616, 2130969778 };
    public static int[] styleableX2 = new int[] { 16842766, 16843027, 2130968758, 2130969170, 2130969541, 2130969575 };
    public static int[] styleableLowerE3 = new int[] { 16843277, 2130968657, 2130968944, 2130968945, 2130968946, 2130968947, 2130969449, 2130969510, 2130969847, 2130969848, 2130969849 };
    public static int[] styleableLowerO3 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969178, 2130969191, 2130969192, 2130969199, 2130969200, 2130969205 };
    public static int[] styleableLowerZ3 = new int[] { 16843237, 2130968736, 2130968760, 2130968762, 2130968763, 2130968764, 2130968765, 2130969525, 2130969544, 2130969552, 2130969606, 2130969615, 2130969616 };
    public static int[] styleableA3 = new int[] { 16843015, 2130968722, 2130968724, 2130968726, 2130968727, 2130968731, 2130968752, 2130968767, 2130969009, 2130969016, 2130969818 };
    public static int[] styleableL3 = new int[] { 2130969607, 2130969608 };
    public static int[] styleableM3 = new int[] { 2130968961, 2130968963, 2130968964, 2130968966, 2130969216 };
    public static int[] styleableN3 = new int[] { 2130968731, 2130969818 };
    /**
     * The pair 2130969544, 2130969552 appears side by side in many arrays, but not at the same
     * positions. In styleableD1 it sits at indices 13 and 14, while here it is at 0 and 1.
     */
    public static int[] styleableQ3 = new int[] { 2130969544, 2130969552 };
    public static int[] styleableT3 = new int[] { 2130969739, 2130969740, 2130969741, 2130969742, 2130969796, 2130969797, 2130969798 };
    public static int[] styleableU3 = new int[] { 16843958, 16844144, 16844159, 2130969097, 2130969294 };
    /**
     * Shares its last two values, 16844159 and 2130969294, with styleableU3. They sit at indices 1
     * and 2 here but at 2 and 4 there.
     */
    public static int[] styleableLowerA4 = new int[] { 16842804, 16844159, 2130969294 };
    public static int[] styleableLowerE4 = new int[] { 2130968657, 2130968800, 2130969208 };
    public static int[] styleableLowerF4 = new int[] { 2130969313, 2130969315, 2130969443, 2130969624, 2130969764 };
    public static int[] styleableLowerL4 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static int[] styleableLowerM4 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968623, 2130968892, 2130969149, 2130969150, 2130969451, 2130969558, 2130969786 };
    public static int[] styleableLowerN4 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969499, 2130969617 };
    public static int[] styleableLowerO4 = new int[] { 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393 };
    public static int[] styleableLowerP4 = new int[] { 2130968626, 2130968629, 2130968971, 2130969433, 2130969435, 2130969479, 2130969503, 2130969504, 2130969505, 2130969807 };
    public static int[] styleableLowerQ4 = new int[] { 2130969454, 2130969457 };
    public static int[] styleableLowerR4 = new int[] { 2130968632, 2130968930, 2130969218, 2130969394, 2130969434, 2130969563 };
    public static int[] styleableLowerS4 = new int[] { 2130968948, 2130969219 };
    public static int[] styleableLowerT4 = new int[] { 2130969666, 2130969667, 2130969668 };
    public static int[] styleableLowerU4 = new int[] { 16843093, 16843097, 16843173, 2130969316, 2130969544 };
    public static int[] styleableLowerV4 = new int[] { 2130968614, 2130968657, 2130968992, 2130969176, 2130969177, 2130969181, 2130969183, 2130969184, 2130969188, 2130969189, 2130969190, 2130969202, 2130969203, 2130969204, 2130969205, 2130969213, 2130969377, 2130969379 };
    public static int[] styleableLowerW4 = new int[] { 2130968899, 2130969121, 2130969122, 2130969186, 2130969198, 2130969381, 2130969463, 2130969468, 2130969470, 2130969544, 2130969552 };
    public static int[] styleableLowerX4 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968700, 2130968963, 2130968964, 2130968982, 2130968992, 2130969121, 2130969177, 2130969179, 2130969182, 2130969183, 2130969184, 2130969185, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969201, 2130969203, 2130969205, 2130969206, 2130969379, 2130969544, 2130969552, 2130969618, 2130969619, 2130969620, 2130969621, 2130969787 };
    public static int[] styleableLowerF5 = new int[] { 2130968797, 2130969665 };
    public static int[] styleableLowerG5 = new int[] { 2130968638, 2130968968, 2130968969, 2130968970, 2130969293, 2130969367, 2130969375, 2130969439, 2130969447, 2130969459, 2130969526, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969788, 2130969789, 2130969790 };
    public static int[] styleableLowerH5 = new int[] { 16843126, 16843465, 2130969460 };
    public static int[] styleableLowerI5 = new int[] { 2130969603 };
    public static int[] styleableLowerJ5 = new int[] { 16842972, 16843551, 2130969260, 2130969434, 2130969827 };
    public static int[] styleableLowerK5 = new int[] { 2130969348 };
    public static int[] styleableLowerM5 = new int[] { 2130969385, 2130969819 };
    public static int[] styleableLowerN5 = new int[] { 2130969462, 2130969469 };
    public static int[] styleableLowerO5 = new int[] { 16842948, 16842987, 16842993, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969220, 2130969524, 2130969581, 2130969593 };
    public static int[] styleableLowerQ5 = new int[] { 2130969171 };
    public static int[] styleableLowerS5 = new int[] { 2130968689 };
    public static int[] styleableLowerU5 = new int[] { 16842804, 16843087, 16843088, 2130968657, 2130968949, 2130968951, 2130968992, 2130969100, 2130969130, 2130969443, 2130969615, 2130969616, 2130969762 };
    public static int[] styleableLowerV5 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968627, 2130968628, 2130968640, 2130968647, 2130968657, 2130968802, 2130968882, 2130968950, 2130969106, 2130969121, 2130969130, 2130969151, 2130969217, 2130969506, 2130969507, 2130969534, 2130969535, 2130969536, 2130969622, 2130969631, 2130969817, 2130969828 };
    public static int[] styleableLowerW5 = new int[] { 2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922 };
    public static int[] styleableH5 = new int[] { 2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906, 2130969544, 2130969552, 2130969615, 2130969616 };
    public static int[] styleableI5 = new int[] { 16843039, 16843040, 16843840, 2130968657, 2130968683, 2130968911, 2130969544, 2130969552 };
    public static int[] styleableO5 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969119, 2130969120, 2130969211, 2130969212, 2130969386, 2130969736, 2130969737, 2130969738, 2130969743, 2130969744, 2130969745, 2130969749, 2130969750, 2130969751, 2130969752, 2130969753, 2130969757, 2130969758, 2130969759, 2130969792, 2130969793, 2130969794, 2130969799, 2130969800, 2130969801 };
    public static int[] styleableP5 = new int[] { 2130969578, 2130969579, 2130969580 };
    public static int[] styleableQ5 = new int[] { 16843039, 2130968612, 2130968630, 2130968654, 2130968657, 2130968658, 2130968992, 2130969368, 2130969544, 2130969552 };
    public static int[] styleableLowerB6 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969494 };
    public static int[] styleableLowerC6 = new int[] { 16842960, 2130968890 };
    /**
     * Same contents as styleableLowerH, but a separate object, so an element stored into one does
     * not appear in the other.
     */
    public static int[] styleableLowerD6 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static int[] styleableLowerE6 = new int[] { 16843161 };
    public static int[] styleableLowerF6 = new int[] { 2130968952 };
    public static int[] styleableLowerG6 = new int[] { 16843044, 16843045, 16843074, 2130969564, 2130969586, 2130969632, 2130969633, 2130969635, 2130969746, 2130969747, 2130969748, 2130969791, 2130969803, 2130969804 };
    /**
     * Its only value, 2130969818, is index 1 of styleableN3 and index 10 of styleableA3.
     */
    public static int[] styleableLowerH6 = new int[] { 2130969818 };
    public static int[] styleableLowerI6 = new int[] { 16842754, 16842994, 16843087 };
    /**
     * Holds the consecutive values 2130969636 to 2130969664 except 2130969658 and 2130969661,
     * giving 27 entries. Because of the first gap, index 22 holds 2130969659, not 2130969658 as
     * plain counting from the start would suggest.
     */
    public static int[] styleableLowerJ6 = new int[] { 2130969636, 2130969637, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969654, 2130969655, 2130969656, 2130969657, 2130969659, 2130969660, 2130969662, 2130969663, 2130969664 };
    public static int[] styleableLowerK6 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969088, 2130969097, 2130969669, 2130969724 };
    public static int[] styleableLowerY6 = new int[] { 2130969719 };
    /**
     * Seventy-four entries, indices 0 to 73, so resIdU7 = 73, the largest index field, still reads
     * a value here. By contrast, styleableLowerK6 has 16 entries and throws at any index from 16
     * up.
     */
    public static int[] styleableA6 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968931, 2130968932, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969017, 2130969018, 2130969021, 2130969124, 2130969125, 2130969126, 2130969127, 2130969133, 2130969134, 2130969135, 2130969136, 2130969474, 2130969475, 2130969476, 2130969477, 2130969478, 2130969487, 2130969488, 2130969489, 2130969496, 2130969497, 2130969498, 2130969544, 2130969552, 2130969595, 2130969596, 2130969597, 2130969598, 2130969599, 2130969600, 2130969601, 2130969628, 2130969629, 2130969630 };
    public static int[] styleableV7 = new int[] { 16842804, 2130969006, 2130969007 };
    /**
     * The run 2130968893 to 2130968898 sits at indices 5 to 10 here but at 3 to 8 in
     * styleableLowerA. An index chosen for one array reads a different value in the other.
     */
    public static int[] styleableZ7 = new int[] { 16842927, 16843072, 2130968723, 2130968810, 2130968811, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130969312, 2130969314, 2130969369, 2130969379, 2130969441, 2130969442, 2130969494, 2130969623, 2130969625, 2130969626, 2130969763, 2130969767, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969774, 2130969775 };
    public static int[] styleableLowerA8 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657, 2130969561 };
    public static int[] styleableLowerB8 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969805 };
    public static int[] styleableLowerC8 = new int[] { 16842960, 2130968646, 2130968886, 2130968887, 2130968987, 2130969219, 2130969431, 2130969479, 2130969594, 2130969806, 2130969808 };
    public static int[] styleableLowerD8 = new int[] { 2130968890, 2130969519, 2130969520, 2130969521, 2130969522 };
    public static int[] styleableLowerE8 = new int[] { 16842752, 16842970, 2130969464, 2130969467, 2130969734 };
    /**
     * The pair 2130968657, 2130968658 also appears side by side at indices 1–2 of styleableD1, 6–7
     * of styleableC2 and 4–5 of styleableQ5. Index 0, 16842964, also starts styleableC2.
     */
    public static int[] styleableLowerF8 = new int[] { 16842964, 2130968657, 2130968658 };
    /**
     * This single value, 16842948, is also at index 0 of styleableLowerQ1, styleableLowerR1,
     * styleableLowerT1, styleableLowerN2 and styleableLowerO5, and at index 1 of styleableLowerO2.
     */
    public static int[] styleableLowerG8 = new int[] { 16842948 };
    /**
     * Three entries, so only indices 0 to 2 fit. resIdLowerN = 2 reads 16842995, while resIdLowerO
     * = 3 would throw ArrayIndexOutOfBoundsException.
     */
    public static int[] styleableLowerH8 = new int[] { 16842960, 16842994, 16842995 };
}
