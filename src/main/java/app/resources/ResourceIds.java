/*
 * Holds a table of int constants and int arrays that the rest of the program reads by name; there
 * are no methods, so the only control flow is the class's static initialization. The int constants
 * hold small values from 0 to 70, while each array holds an ascending run of large positive ints,
 * and the same value often sits at different positions in different arrays. When a constant is
 * used as a position in an array, it must be below that array's length, and the value found there
 * depends on which array is chosen. Every member is static, so one copy is shared by all readers.
 */
package app.resources;

/**
 * Declared abstract and given only static members, so nothing can construct it with new and no
 * instance state exists; every member is read through the class name, as in ResourceIds.indexA0.
 */
public abstract class ResourceIds {

    /**
     * Each int constant here is a compile-time constant, so javac copies its value into every
     * class that reads it; an edited value reaches those classes only once they are recompiled,
     * and reading one never triggers this class's initialization. The values ending in 0 rise by
     * one per letter, from indexA0 = 2 up to indexZ0 = 27.
     */
    public static final int indexA0 = 2;
    public static final int indexA1 = 3;
    public static final int indexA2 = 12;
    public static final int indexA3 = 14;
    public static final int indexA5 = 8;
    public static final int indexA6 = 18;
    /**
     * The constants ending in 7 rise by one per upper-case letter, from 26 here to indexZ7 = 51,
     * and the run carries on in indexa8 = 52.
     */
    public static final int indexA7 = 26;
    public static final int indexB0 = 3;
    public static final int indexB1 = 4;
    /**
     * indexB2 and indexB3 both hold 15, as indexC2 and indexC3 both hold 16, so a value read back
     * cannot tell which name produced it, and one switch statement cannot use both names as case
     * labels because the compiler rejects duplicate case values.
     */
    public static final int indexB2 = 15;
    public static final int indexB3 = 15;
    public static final int indexB4 = 0;
    public static final int indexB5 = 9;
    public static final int indexB6 = 19;
    public static final int indexB7 = 27;
    public static final int indexC0 = 4;
    public static final int indexC1 = 5;
    public static final int indexC2 = 16;
    public static final int indexC3 = 16;
    public static final int indexC4 = 1;
    public static final int indexC6 = 20;
    public static final int indexC7 = 28;
    public static final int indexD0 = 5;
    public static final int indexD1 = 6;
    public static final int indexD3 = 19;
    public static final int indexD4 = 2;
    public static final int indexD6 = 21;
    public static final int indexD7 = 29;
    public static final int indexE0 = 6;
    public static final int indexE1 = 7;
    public static final int indexE2 = 0;
    public static final int indexE3 = 20;
    public static final int indexE5 = 2;
    public static final int indexE6 = 22;
    public static final int indexE7 = 30;
    public static final int indexF0 = 7;
    public static final int indexF1 = 8;
    public static final int indexF3 = 21;
    public static final int indexF4 = 0;
    public static final int indexF5 = 3;
    public static final int indexF6 = 23;
    public static final int indexF7 = 31;
    /**
     * The constants with no digit run 0 to 11 from indexG through indexR, then restart at 0 with
     * indexW, indexl and indexw, so an equal value under two names says nothing about a link
     * between them.
     */
    public static final int indexG = 0;
    public static final int indexG0 = 8;
    public static final int indexG1 = 9;
    public static final int indexG4 = 1;
    public static final int indexG5 = 4;
    public static final int indexG6 = 24;
    public static final int indexG7 = 32;
    public static final int indexH = 1;
    public static final int indexH0 = 9;
    public static final int indexH1 = 10;
    public static final int indexH3 = 0;
    public static final int indexH4 = 2;
    public static final int indexH5 = 5;
    public static final int indexH6 = 25;
    public static final int indexH7 = 33;
    public static final int indexI = 2;
    public static final int indexI0 = 10;
    public static final int indexI1 = 11;
    public static final int indexI3 = 1;
    public static final int indexI5 = 6;
    public static final int indexI6 = 26;
    public static final int indexI7 = 34;
    public static final int indexJ = 3;
    public static final int indexJ0 = 11;
    public static final int indexJ1 = 12;
    public static final int indexJ2 = 0;
    public static final int indexJ3 = 2;
    public static final int indexJ7 = 35;
    public static final int indexK = 4;
    public static final int indexK0 = 12;
    public static final int indexK1 = 13;
    public static final int indexK2 = 1;
    public static final int indexK3 = 3;
    public static final int indexK4 = 0;
    public static final int indexK6 = 0;
    public static final int indexK7 = 36;
    public static final int indexL = 5;
    public static final int indexL0 = 13;
    public static final int indexL1 = 14;
    public static final int indexL2 = 2;
    public static final int indexL4 = 1;
    public static final int indexL6 = 1;
    public static final int indexL7 = 37;
    public static final int indexM = 6;
    public static final int indexM0 = 14;
    public static final int indexM1 = 15;
    public static final int indexM3 = 1;
    public static final int indexM4 = 2;
    public static final int indexM5 = 0;
    public static final int indexM6 = 2;
    public static final int indexM7 = 38;
    public static final int indexN = 7;
    public static final int indexN0 = 15;
    public static final int indexN1 = 16;
    public static final int indexN3 = 2;
    public static final int indexN4 = 3;
    public static final int indexN5 = 1;
    public static final int indexN6 = 3;
    public static final int indexN7 = 39;
    public static final int indexO = 8;
    public static final int indexO0 = 16;
    public static final int indexO1 = 17;
    public static final int indexO3 = 3;
    public static final int indexO4 = 4;
    public static final int indexO5 = 2;
    public static final int indexO6 = 4;
    public static final int indexO7 = 40;
    public static final int indexP = 9;
    public static final int indexP0 = 17;
    public static final int indexP1 = 18;
    public static final int indexP3 = 4;
    public static final int indexP5 = 3;
    public static final int indexP6 = 5;
    public static final int indexP7 = 41;
    public static final int indexQ = 10;
    public static final int indexQ0 = 18;
    public static final int indexQ1 = 19;
    public static final int indexQ3 = 6;
    public static final int indexQ5 = 4;
    public static final int indexQ6 = 6;
    public static final int indexQ7 = 42;
    public static final int indexR = 11;
    public static final int indexR0 = 19;
    public static final int indexR1 = 20;
    public static final int indexR3 = 7;
    public static final int indexR5 = 5;
    public static final int indexR6 = 7;
    public static final int indexR7 = 43;
    public static final int indexS0 = 20;
    public static final int indexS1 = 21;
    public static final int indexS3 = 8;
    public static final int indexS5 = 6;
    public static final int indexS6 = 8;
    public static final int indexS7 = 44;
    public static final int indexT0 = 21;
    public static final int indexT1 = 22;
    public static final int indexT3 = 9;
    public static final int indexT5 = 7;
    public static final int indexT6 = 9;
    public static final int indexT7 = 45;
    public static final int indexU0 = 22;
    public static final int indexU1 = 23;
    public static final int indexU5 = 8;
    public static final int indexU6 = 10;
    public static final int indexU7 = 46;
    public static final int indexV0 = 23;
    public static final int indexV3 = 0;
    public static final int indexV5 = 9;
    public static final int indexV6 = 12;
    public static final int indexV7 = 47;
    /**
     * indexW to indexZ restart the no-digit sequence at 0 and end at 3.
     */
    public static final int indexW = 0;
    public static final int indexW0 = 24;
    public static final int indexW1 = 0;
    public static final int indexW3 = 1;
    public static final int indexW6 = 14;
    public static final int indexW7 = 48;
    public static final int indexX = 1;
    public static final int indexX0 = 25;
    public static final int indexX1 = 1;
    public static final int indexX3 = 2;
    public static final int indexX7 = 49;
    public static final int indexY = 2;
    public static final int indexY0 = 26;
    public static final int indexY3 = 3;
    public static final int indexY6 = 0;
    public static final int indexY7 = 50;
    public static final int indexZ = 3;
    public static final int indexZ0 = 27;
    public static final int indexZ3 = 4;
    public static final int indexZ7 = 51;
    /**
     * The lower-case series ending in 0 begins again at 4 here and rises by one up to indexr0 =
     * 21.
     */
    public static final int indexa0 = 4;
    public static final int indexa1 = 28;
    public static final int indexa4 = 5;
    public static final int indexa7 = 0;
    /**
     * Values of 52 and above appear only in the lower-case constants ending in 8, so using one of
     * them needs an array of at least 53 elements.
     */
    public static final int indexa8 = 52;
    public static final int indexb0 = 5;
    public static final int indexb1 = 29;
    public static final int indexb4 = 6;
    public static final int indexb7 = 1;
    public static final int indexb8 = 53;
    public static final int indexc0 = 6;
    public static final int indexc1 = 30;
    public static final int indexc4 = 7;
    public static final int indexc7 = 2;
    public static final int indexc8 = 54;
    public static final int indexd0 = 7;
    public static final int indexd1 = 31;
    public static final int indexd4 = 8;
    public static final int indexd7 = 3;
    public static final int indexd8 = 55;
    public static final int indexe0 = 8;
    public static final int indexe1 = 32;
    public static final int indexe4 = 9;
    public static final int indexe6 = 0;
    public static final int indexe7 = 4;
    public static final int indexe8 = 56;
    public static final int indexf0 = 9;
    public static final int indexf1 = 33;
    public static final int indexf3 = 0;
    public static final int indexf6 = 1;
    public static final int indexf7 = 5;
    public static final int indexf8 = 57;
    public static final int indexg0 = 10;
    public static final int indexg1 = 34;
    public static final int indexg3 = 1;
    public static final int indexg6 = 2;
    public static final int indexg7 = 6;
    public static final int indexg8 = 58;
    public static final int indexh0 = 11;
    public static final int indexh1 = 35;
    public static final int indexh3 = 2;
    public static final int indexh4 = 0;
    public static final int indexh7 = 7;
    /**
     * indexh8 jumps from 58 to 61; no constant here holds 59 or 60.
     */
    public static final int indexh8 = 61;
    public static final int indexi0 = 12;
    public static final int indexi1 = 36;
    public static final int indexi3 = 3;
    public static final int indexi4 = 1;
    public static final int indexi5 = 0;
    public static final int indexi6 = 0;
    public static final int indexi7 = 8;
    public static final int indexi8 = 62;
    public static final int indexj0 = 13;
    public static final int indexj1 = 37;
    public static final int indexj3 = 4;
    public static final int indexj4 = 2;
    public static final int indexj6 = 1;
    public static final int indexj7 = 9;
    public static final int indexj8 = 63;
    public static final int indexk0 = 14;
    /**
     * indexk1 is 39 where the run from indexa1 = 28 would give 38; no constant here holds 38.
     */
    public static final int indexk1 = 39;
    public static final int indexk3 = 5;
    public static final int indexk4 = 3;
    public static final int indexk6 = 2;
    public static final int indexk7 = 10;
    public static final int indexk8 = 64;
    public static final int indexl = 0;
    public static final int indexl0 = 15;
    public static final int indexl1 = 40;
    public static final int indexl2 = 0;
    public static final int indexl4 = 4;
    public static final int indexl6 = 3;
    public static final int indexl7 = 11;
    public static final int indexl8 = 65;
    public static final int indexm = 1;
    public static final int indexm0 = 16;
    public static final int indexm1 = 41;
    public static final int indexm2 = 1;
    public static final int indexm3 = 0;
    public static final int indexm4 = 6;
    public static final int indexm6 = 4;
    public static final int indexm7 = 12;
    public static final int indexm8 = 66;
    public static final int indexn = 2;
    public static final int indexn0 = 17;
    public static final int indexn3 = 1;
    public static final int indexn4 = 7;
    public static final int indexn6 = 5;
    public static final int indexn7 = 13;
    public static final int indexn8 = 67;
    public static final int indexo = 3;
    public static final int indexo0 = 18;
    public static final int indexo2 = 0;
    public static final int indexo3 = 2;
    public static final int indexo4 = 8;
    public static final int indexo5 = 0;
    public static final int indexo6 = 6;
    public static final int indexo7 = 14;
    public static final int indexo8 = 68;
    public static final int indexp = 4;
    public static final int indexp0 = 19;
    public static final int indexp2 = 1;
    public static final int indexp3 = 3;
    public static final int indexp4 = 9;
    public static final int indexp6 = 7;
    public static final int indexp7 = 15;
    public static final int indexp8 = 69;
    public static final int indexq = 5;
    public static final int indexq0 = 20;
    public static final int indexq1 = 0;
    public static final int indexq2 = 2;
    public static final int indexq3 = 4;
    public static final int indexq4 = 10;
    public static final int indexq6 = 8;
    public static final int indexq7 = 16;
    /**
     * 70 is the largest value of any constant here. Used with styleableZ6, whose 71 elements make
     * 70 its last position, it reads 2130969795. Used with styleableA, which has 29 elements, it
     * would throw ArrayIndexOutOfBoundsException.
     */
    public static final int indexq8 = 70;
    public static final int indexr = 6;
    public static final int indexr0 = 21;
    public static final int indexr1 = 1;
    public static final int indexr2 = 3;
    public static final int indexr3 = 5;
    public static final int indexr6 = 9;
    public static final int indexr7 = 17;
    public static final int indexs = 7;
    /**
     * indexs0 is 23, one past where the run from indexa0 would put it, since 22 is skipped.
     */
    public static final int indexs0 = 23;
    public static final int indexs2 = 4;
    public static final int indexs3 = 6;
    public static final int indexs5 = 0;
    public static final int indexs6 = 10;
    public static final int indexs7 = 18;
    public static final int indexs8 = 0;
    public static final int indext = 8;
    public static final int indext1 = 0;
    public static final int indext2 = 5;
    public static final int indext3 = 7;
    public static final int indext5 = 1;
    public static final int indext6 = 11;
    public static final int indext7 = 19;
    public static final int indext8 = 1;
    public static final int indexu1 = 1;
    public static final int indexu2 = 6;
    public static final int indexu3 = 8;
    public static final int indexu4 = 0;
    public static final int indexu5 = 2;
    public static final int indexu6 = 12;
    public static final int indexu7 = 20;
    public static final int indexu8 = 2;
    public static final int indexv1 = 2;
    public static final int indexv2 = 7;
    public static final int indexv3 = 9;
    public static final int indexv4 = 1;
    public static final int indexv5 = 3;
    public static final int indexv6 = 13;
    public static final int indexv7 = 21;
    public static final int indexw = 0;
    public static final int indexw2 = 8;
    public static final int indexw3 = 10;
    public static final int indexw5 = 4;
    public static final int indexw6 = 14;
    public static final int indexw7 = 22;
    public static final int indexx = 1;
    public static final int indexx1 = 0;
    public static final int indexx2 = 9;
    public static final int indexx3 = 11;
    public static final int indexx4 = 0;
    public static final int indexx5 = 5;
    public static final int indexx6 = 15;
    public static final int indexx7 = 23;
    public static final int indexy = 2;
    /**
     * indexy0 and indexz0 restart the series ending in 0 at 0 and 1, after indexs0 = 23.
     */
    public static final int indexy0 = 0;
    public static final int indexy1 = 1;
    public static final int indexy2 = 10;
    public static final int indexy3 = 12;
    public static final int indexy4 = 1;
    public static final int indexy5 = 6;
    public static final int indexy6 = 16;
    public static final int indexy7 = 24;
    public static final int indexz0 = 1;
    public static final int indexz1 = 2;
    public static final int indexz2 = 11;
    public static final int indexz3 = 13;
    public static final int indexz5 = 7;
    public static final int indexz6 = 17;
    public static final int indexz7 = 25;

    /**
     * 29 values in ascending order, so valid positions are 0 to 28. Position means something only
     * within one array: 2130968984 sits at position 12 here, 3 in styleableK, 2 in styleableT, 1
     * in styleablej2 and 0 in styleablei2. Because the values ascend,
     * java.util.Arrays.binarySearch can find one, but an entry inserted out of order would break
     * such a search.
     */
    public static final int styleableA[] = {
            2130968642, 2130968649, 2130968650, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859,
            2130968860, 2130968931, 2130968949, 2130968950, 2130968984, 2130969102, 2130969110, 2130969116,
            2130969117, 2130969121, 2130969136, 2130969158, 2130969294, 2130969622, 2130969668, 2130969676,
            2130969677, 2130969788, 2130969792, 2130969908, 2130969922
    };
    /**
     * One element. The same value is also the first element of styleableZ2, styleablef2 and
     * styleableb5.
     */
    public static final int styleableB[] = {
            16842931
    };
    /**
     * One element, which also appears at position 11 of styleablea2 and position 3 of styleablev0.
     */
    public static final int styleableC[] = {
            16843071
    };
    /**
     * Zero length: any indexed read throws ArrayIndexOutOfBoundsException and a loop over it runs
     * no times. styleablez is also empty, but each initializer builds its own array, so the two
     * are not == to each other.
     */
    public static final int styleableD[] = {};
    /**
     * Six values, five of which also appear in styleableA at other positions; 2130969102, for
     * example, is position 3 here but 13 in styleableA. 2130968778 does not appear in styleableA.
     */
    public static final int styleableE[] = {
            2130968642, 2130968649, 2130968778, 2130969102, 2130969792, 2130969922
    };
    /**
     * Two values, at positions 0 and 1.
     */
    public static final int styleableF[] = {
            2130969010, 2130969142
    };
    /**
     * Eight values; the first, 16842994, is also at position 1 in both styleabled6 and
     * styleableD8.
     */
    public static final int styleableG[] = {
            16842994, 2130968705, 2130968708, 2130969274, 2130969275, 2130969618, 2130969733, 2130969743
    };
    /**
     * Same six values in the same order as styleableY5, but the two are separate array objects:
     * Arrays.equals reports them equal while == does not, and a write into one leaves the other
     * unchanged.
     */
    public static final int styleableH[] = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * 16843161 here is also the only element of styleableZ5 and the first element of styleableJ.
     */
    public static final int styleableI[] = {
            16842960, 16843161
    };
    /**
     * Four values, positions 0 to 3, beginning with the last value of styleableI.
     */
    public static final int styleableJ[] = {
            16843161, 16843849, 16843850, 16843851
    };
    /**
     * Nine values; 2130968984 is at position 3 here, against 12 in styleableA.
     */
    public static final int styleableK[] = {
            16842964, 16843919, 16844096, 2130968984, 2130969011, 2130969263, 2130969264, 2130969265,
            2130969778
    };
    /**
     * Four values; styleabler4's two values, 2130969772 and 2130969773, fall between the second
     * and third of these.
     */
    public static final int styleableu[] = {
            2130969769, 2130969770, 2130969774, 2130969775
    };
    /**
     * Three consecutive values from 2130969259 to 2130969261, so position p holds 2130969259 + p.
     */
    public static final int styleablev[] = {
            2130969259, 2130969260, 2130969261
    };
    /**
     * Empty like styleableD: length 0, so any index throws.
     */
    public static final int styleablez[] = {
    };
    /**
     * Four values, and the first is the smallest.
     */
    public static final int styleableAUpper[] = {
            16843033, 2130969758, 2130969905, 2130969906
    };
    /**
     * Four values; 16843074 at position 0 is also at position 2 of styleableb6.
     */
    public static final int styleableBUpper[] = {
            16843074, 2130969901, 2130969902, 2130969903
    };
    /**
     * Seven values; 16842804 at position 0 also leads styleableDUpper, styleablex0, styleableE4,
     * styleablep5, styleableq5, styleabler8 and styleablew8.
     */
    public static final int styleableCUpper[] = {
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    /**
     * 22 values, positions 0 to 21. The last four, excluding 2130969185 and 2130969267, also end
     * styleableJ6, so 2130969834 is position 20 here but 14 there.
     */
    public static final int styleableDUpper[] = {
            16842804, 2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968965, 2130968966,
            2130968967, 2130968968, 2130968970, 2130968971, 2130968972, 2130968973, 2130968988, 2130969043,
            2130969081, 2130969090, 2130969185, 2130969267, 2130969834, 2130969883
    };
    /**
     * Over a hundred values, in one ascending list. It begins with a run of consecutive values
     * from 2130968576, so, for positions 2 to 16 only, position p holds 2130968574 + p; the first
     * gap, after 2130968588, ends that formula.
     */
    public static final int styleableEUpper[] = {
            16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968612, 2130968614, 2130968615, 2130968616, 2130968617, 2130968634,
            2130968678, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968710, 2130968711,
            2130968727, 2130968738, 2130968791, 2130968792, 2130968793, 2130968795, 2130968796, 2130968797,
            2130968798, 2130968817, 2130968819, 2130968830, 2130968870, 2130968946, 2130968947, 2130968948,
            2130968955, 2130968960, 2130968977, 2130968978, 2130968981, 2130968982, 2130968983, 2130969116,
            2130969134, 2130969270, 2130969271, 2130969272, 2130969273, 2130969280, 2130969281, 2130969282,
            2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969646, 2130969647,
            2130969648, 2130969667, 2130969669, 2130969681, 2130969683, 2130969684, 2130969685, 2130969704,
            2130969705, 2130969706, 2130969707, 2130969754, 2130969755, 2130969799, 2130969857, 2130969859,
            2130969860, 2130969861, 2130969863, 2130969864, 2130969865, 2130969866, 2130969872, 2130969873,
            2130969925, 2130969926, 2130969928, 2130969929, 2130969963, 2130969972, 2130969973, 2130969974,
            2130969975, 2130969976, 2130969977, 2130969978, 2130969979, 2130969980, 2130969981
    };
    /**
     * Twelve values, positions 0 to 11.
     */
    public static final int styleableFUpper[] = {
            2130968643, 2130968653, 2130968654, 2130968656, 2130968657, 2130968658, 2130969118, 2130969119,
            2130969363, 2130969628, 2130969961, 2130969962
    };
    /**
     * Nine values; 16843065 leads, and the rest ascend from 2130969107.
     */
    public static final int styleableS[] = {
            16843065, 2130969107, 2130969137, 2130969375, 2130969723, 2130969725, 2130969937, 2130969940,
            2130969945
    };
    /**
     * 17 values; 2130968984 is at position 2, with seven consecutive values from 2130969029 at
     * positions 3 to 9.
     */
    public static final int styleableT[] = {
            2130968613, 2130968651, 2130968984, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033,
            2130969034, 2130969035, 2130969111, 2130969372, 2130969621, 2130969639, 2130969641, 2130969642,
            2130969691
    };
    /**
     * Three values.
     */
    public static final int styleableU[] = {
            16843072, 2130968847, 2130969152
    };
    /**
     * 24 values. Positions 14 to 20 hold exactly the seven values of styleableR2 in the same
     * order, so R2 position p matches position p + 14 here; for example, R2[0] = 2130969299 =
     * this[14]. Positions 0 to 4 match positions 0 to 4 of styleableD5.
     */
    public static final int styleableV[] = {
            16843039, 16843040, 16843840, 2130968651, 2130968665, 2130968666, 2130968667, 2130968668,
            2130968669, 2130968671, 2130968672, 2130968673, 2130968674, 2130969097, 2130969299, 2130969300,
            2130969301, 2130969639, 2130969641, 2130969642, 2130969645, 2130969710, 2130969718, 2130969722
    };
    /**
     * One element, so only position 0 is valid.
     */
    public static final int styleablet0[] = {
            2130968620
    };
    /**
     * Two values.
     */
    public static final int styleableu0[] = {
            2130969680, 2130969721
    };
    /**
     * 13 values; five of them, 2130968861, 2130968862, 2130968864, 2130968865 and 2130968867, also
     * appear in styleableC5, which adds 2130968863 and 2130968866.
     */
    public static final int styleablev0[] = {
            16843071, 16843072, 2130968714, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720,
            2130968861, 2130968862, 2130968864, 2130968865, 2130968867
    };
    /**
     * Four values.
     */
    public static final int styleablew0[] = {
            16843016, 2130968724, 2130968725, 2130968726
    };
    /**
     * 42 values, positions 0 to 41, starting with 16842804 like styleableCUpper.
     */
    public static final int styleablex0[] = {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968730, 2130968731,
            2130968735, 2130968736, 2130968739, 2130968740, 2130968741, 2130968743, 2130968744, 2130968745,
            2130968746, 2130968747, 2130968748, 2130968749, 2130968754, 2130968755, 2130968756, 2130968758,
            2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130969000,
            2130969108, 2130969122, 2130969126, 2130969693, 2130969710, 2130969718, 2130969730, 2130969874,
            2130969884
    };
    /**
     * Seven values; 2130969708 and 2130969745 also appear in styleableG3, at positions 2 and 3
     * instead of 4 and 6 here.
     */
    public static final int styleablen1[] = {
            2130968729, 2130968750, 2130968751, 2130968752, 2130969708, 2130969744, 2130969745
    };
    /**
     * Three values.
     */
    public static final int styleableo1[] = {
            2130969138, 2130969140, 2130969141
    };
    /**
     * Two values.
     */
    public static final int styleablep1[] = {
            2130968767, 2130968770
    };
    /**
     * Three values; 2130969332 at position 1 is also the only element of styleableh5.
     */
    public static final int styleables1[] = {
            2130968768, 2130969332, 2130969709
    };
    /**
     * 24 values; eight consecutive values from 2130969013 sit at positions 4 to 11.
     */
    public static final int styleablew1[] = {
            2130968782, 2130968783, 2130968784, 2130968868, 2130969013, 2130969014, 2130969015, 2130969016,
            2130969017, 2130969018, 2130969019, 2130969020, 2130969028, 2130969092, 2130969367, 2130969698,
            2130969700, 2130969779, 2130969908, 2130969910, 2130969911, 2130969918, 2130969921, 2130969924
    };
    /**
     * Two consecutive values.
     */
    public static final int styleableV1[] = {
            2130969195, 2130969196
    };
    /**
     * Five values.
     */
    public static final int styleableY1[] = {
            16843173, 16843551, 16844359, 2130968621, 2130969181
    };
    /**
     * Four values; its first three, 16843015, 2130968702 and 2130968712, also appear in
     * styleableg4 at positions 0, 1 and 5.
     */
    public static final int styleableZ1[] = {
            16843015, 2130968702, 2130968712, 2130968713
    };
    /**
     * Over a hundred values. Compared with styleabled2, it lacks 16843189, 16843190 and 2130968945
     * but ends with 2130969964, which d2 lacks, so the same value usually sits at different
     * positions in the two arrays.
     */
    public static final int styleablea2[] = {
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968660,
            2130968661, 2130968662, 2130968723, 2130968851, 2130968964, 2130969061, 2130969062, 2130969063,
            2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071,
            2130969072, 2130969073, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969197,
            2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205,
            2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213,
            2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221,
            2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229,
            2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237,
            2130969238, 2130969240, 2130969241, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249,
            2130969250, 2130969612, 2130969613, 2130969654, 2130969661, 2130969949, 2130969951, 2130969964
    };
    /**
     * Long list sharing the central run from 2130969197 with styleablea2 and styleabled2, but its
     * leading values differ, so positions do not line up with either.
     */
    public static final int styleableb2[] = {
            16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
            16843071, 16843072, 16843699, 16843700, 16843840, 2130968660, 2130968661, 2130968662, 2130968723,
            2130968848, 2130968851, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066,
            2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969075,
            2130969076, 2130969077, 2130969078, 2130969079, 2130969188, 2130969197, 2130969198, 2130969199,
            2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
            2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
            2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223,
            2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231,
            2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969240,
            2130969241, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969257
    };
    /**
     * Two values.
     */
    public static final int styleablec2[] = {
            2130968853, 2130969665
    };
    /**
     * Close to styleablea2; see the comment there for the values each holds that the other lacks.
     */
    public static final int styleabled2[] = {
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968626, 2130968660, 2130968661, 2130968662, 2130968723, 2130968851, 2130968945, 2130968964,
            2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068,
            2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969075, 2130969076, 2130969077,
            2130969078, 2130969079, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
            2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210,
            2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
            2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226,
            2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,
            2130969235, 2130969236, 2130969237, 2130969238, 2130969240, 2130969241, 2130969245, 2130969246,
            2130969247, 2130969248, 2130969249, 2130969250, 2130969612, 2130969613, 2130969654, 2130969661,
            2130969949, 2130969951
    };
    /**
     * Two values.
     */
    public static final int styleablee2[] = {
            2130969180, 2130969777
    };
    /**
     * Seven values, led by the same value as styleableB.
     */
    public static final int styleablef2[] = {
            16842931, 2130969192, 2130969193, 2130969194, 2130969239, 2130969251, 2130969252
    };
    /**
     * Nine values; six consecutive ones from 2130968925 fill positions 1 to 6.
     */
    public static final int styleableg2[] = {
            2130968633, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968932,
            2130968933
    };
    /**
     * Eight values.
     */
    public static final int styleableh2[] = {
            2130968631, 2130968632, 2130968659, 2130968790, 2130968969, 2130969096, 2130969753, 2130969886
    };
    /**
     * One element, 2130968984, which also appears in styleableA, styleableK, styleableT and
     * styleablej2 at other positions.
     */
    public static final int styleablei2[] = {
            2130968984
    };
    /**
     * Seven values, with 2130968984 at position 1.
     */
    public static final int styleablej2[] = {
            2130968781, 2130968984, 2130969021, 2130969022, 2130969108, 2130969730, 2130969734
    };
    /**
     * Two values; the first is also the only element of styleableD2.
     */
    public static final int styleablek2[] = {
            2130968663, 2130968664
    };
    /**
     * 17 values, positions 0 to 16.
     */
    public static final int styleablen2[] = {
            16842766, 2130968651, 2130968652, 2130968677, 2130968984, 2130969000, 2130969036, 2130969037,
            2130969108, 2130969120, 2130969365, 2130969675, 2130969693, 2130969710, 2130969718, 2130969730,
            2130969957
    };
    /**
     * One element, equal to styleablek2[0].
     */
    public static final int styleableD2[] = {
            2130968663
    };
    /**
     * Two values.
     */
    public static final int styleableF2[] = {
            2130969169, 2130969268
    };
    /**
     * Seven consecutive values, so position p holds 2130969082 + p for p from 0 to 6.
     */
    public static final int styleableG2[] = {
            2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088
    };
    /**
     * Ten values: five small ones first, then five larger ones.
     */
    public static final int styleableH2[] = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969080, 2130969089, 2130969090, 2130969091,
            2130969956
    };
    /**
     * Three values.
     */
    public static final int styleableI2[] = {
            16843017, 16843264, 2130969094
    };
    /**
     * Three values; styleableN2 holds the same list without 16842960, so 16842961 is position 2
     * here but 1 there.
     */
    public static final int styleableM2[] = {
            16842755, 16842960, 16842961
    };
    /**
     * Two values, both also in styleableM2.
     */
    public static final int styleableN2[] = {
            16842755, 16842961
    };
    /**
     * Twelve values, positions 0 to 11.
     */
    public static final int styleableO2[] = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
    };
    /**
     * Two values.
     */
    public static final int styleableP2[] = {
            16843173, 16844052
    };
    /**
     * Nine values.
     */
    public static final int styleableQ2[] = {
            2130968623, 2130968696, 2130968869, 2130968922, 2130969637, 2130969694, 2130969695, 2130969696,
            2130969966
    };
    /**
     * Seven values that also appear, in the same order, at positions 14 to 20 of styleableV.
     */
    public static final int styleableR2[] = {
            2130969299, 2130969300, 2130969301, 2130969639, 2130969641, 2130969642, 2130969645
    };
    /**
     * 18 values. Positions 1 to 11 hold exactly the eleven values of styleablex8, so x8 position p
     * matches position p + 1 here.
     */
    public static final int styleableS2[] = {
            16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968924, 2130969095, 2130969612, 2130969614, 2130969949, 2130969951
    };
    /**
     * 20 values, the same length as styleableV2; the two agree on positions 0 to 15 but differ
     * after that: this one ends with 2130969968 to 2130969971, while V2 ends with 2130969967 to
     * 2130969970.
     */
    public static final int styleableT2[] = {
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968924, 2130969095, 2130969612, 2130969614, 2130969949, 2130969951, 2130969968,
            2130969969, 2130969970, 2130969971
    };
    /**
     * Twelve values.
     */
    public static final int styleableU2[] = {
            2130968924, 2130968964, 2130969095, 2130969178, 2130969614, 2130969654, 2130969656, 2130969657,
            2130969658, 2130969659, 2130969747, 2130969949
    };
    public static final int styleableV2[] = {
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968924, 2130969095, 2130969612, 2130969614, 2130969949, 2130969951, 2130969967,
            2130969968, 2130969969, 2130969970
    };
    /**
     * Ten values.
     */
    public static final int styleableW2[] = {
            2130969095, 2130969614, 2130969615, 2130969616, 2130969630, 2130969632, 2130969633, 2130969953,
            2130969954, 2130969955
    };
    /**
     * Long list sharing the run from 2130969197 with styleablea2, but it lacks 2130969228, so
     * every later shared value sits one position earlier here than the pattern of the run would
     * give.
     */
    public static final int styleableX2[] = {
            16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968660, 2130968661, 2130968662, 2130968723, 2130968851, 2130969197, 2130969198, 2130969199,
            2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
            2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
            2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223,
            2130969224, 2130969225, 2130969226, 2130969227, 2130969229, 2130969230, 2130969231, 2130969232,
            2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969240, 2130969241,
            2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969364, 2130969369,
            2130969374, 2130969378
    };
    /**
     * Nine values.
     */
    public static final int styleableY2[] = {
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968950, 2130968958, 2130969370, 2130969729
    };
    /**
     * Four values, led by the same value as styleableB.
     */
    public static final int styleableZ2[] = {
            16842931, 16842996, 16842997, 16843137
    };
    /**
     * Two values.
     */
    public static final int styleablea3[] = {
            2130969135, 2130969139
    };
    /**
     * Two consecutive values.
     */
    public static final int styleableb3[] = {
            16843436, 16843437
    };
    /**
     * Four consecutive values, position p holding 2130968644 + p.
     */
    public static final int styleablec3[] = {
            2130968644, 2130968645, 2130968646, 2130968647
    };
    /**
     * Six consecutive values, position p holding 2130969304 + p.
     */
    public static final int styleabled3[] = {
            2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309
    };
    /**
     * Six values; the last four are consecutive from 2130969739.
     */
    public static final int styleablee3[] = {
            16843296, 16843916, 2130969739, 2130969740, 2130969741, 2130969742
    };
    /**
     * 22 values; positions 1 to 4 hold 16843191 to 16843194, which are positions 0 to 3 of
     * styleableU3, so the same value is one position further along here.
     */
    public static final int styleablel3[] = {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968651, 2130968652, 2130968878,
            2130968984, 2130969121, 2130969123, 2130969124, 2130969125, 2130969127, 2130969128, 2130969693,
            2130969710, 2130969718, 2130969780, 2130969781, 2130969923
    };
    /**
     * Four values.
     */
    public static final int styleableG3[] = {
            16842766, 2130968728, 2130969708, 2130969745
    };
    /**
     * Ten values.
     */
    public static final int styleableL3[] = {
            16843277, 2130968934, 2130968935, 2130968936, 2130968937, 2130969627, 2130969682, 2130969986,
            2130969987, 2130969988
    };
    /**
     * Ten values; the first four are consecutive and match positions 1 to 4 of styleablel3.
     */
    public static final int styleableU3[] = {
            16843191, 16843192, 16843193, 16843194, 2130969150, 2130969162, 2130969163, 2130969170,
            2130969171, 2130969175
    };
    /**
     * 13 values.
     */
    public static final int styleablef4[] = {
            16843237, 2130968717, 2130968730, 2130968732, 2130968733, 2130968734, 2130968735, 2130969693,
            2130969710, 2130969718, 2130969771, 2130969780, 2130969781
    };
    /**
     * Eleven values.
     */
    public static final int styleableg4[] = {
            16843015, 2130968702, 2130968704, 2130968706, 2130968707, 2130968712, 2130968722, 2130968737,
            2130969001, 2130969007, 2130969959
    };
    /**
     * Two consecutive values.
     */
    public static final int styleabler4[] = {
            2130969772, 2130969773
    };
    /**
     * Five values.
     */
    public static final int styleables4[] = {
            2130968951, 2130968956, 2130968957, 2130968959, 2130969186
    };
    /**
     * Two values; the second is also the only element of styleablec6.
     */
    public static final int styleablet4[] = {
            2130968712, 2130969959
    };
    /**
     * Two values.
     */
    public static final int styleablew4[] = {
            2130969710, 2130969718
    };
    /**
     * Six values, in two runs of three consecutive values.
     */
    public static final int styleablez4[] = {
            2130969889, 2130969890, 2130969891, 2130969941, 2130969942, 2130969943
    };
    /**
     * Three values; styleableE4 shares its last two and differs only at position 0.
     */
    public static final int styleableA4[] = {
            16843958, 16844159, 2130969267
    };
    /**
     * Three values; position 0 differs from styleableA4, and positions 1 and 2 match it.
     */
    public static final int styleableE4[] = {
            16842804, 16844159, 2130969267
    };
    /**
     * Two values.
     */
    public static final int styleableI4[] = {
            2130968769, 2130969179
    };
    /**
     * Five values.
     */
    public static final int styleableJ4[] = {
            2130969295, 2130969297, 2130969621, 2130969789, 2130969909
    };
    /**
     * Six values; styleableQ4 shares five of them but has 16843233 where this has 16843232, so no
     * position lines up past the first two.
     */
    public static final int styleableP4[] = {
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    /**
     * 23 values, positions 0 to 22.
     */
    public static final int styleableQ4[] = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968622, 2130968854,
            2130969127, 2130969128, 2130969629, 2130969724, 2130969931
    };
    /**
     * Nine values; six consecutive ones from 16843052 fill positions 1 to 6.
     */
    public static final int styleableR4[] = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969674, 2130969782
    };
    /**
     * Six consecutive values, position p holding 2130969574 + p.
     */
    public static final int styleableS4[] = {
            2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579
    };
    /**
     * Six values.
     */
    public static final int styleableT4[] = {
            2130968626, 2130968964, 2130969611, 2130969613, 2130969654, 2130969949
    };
    /**
     * Two values.
     */
    public static final int styleableU4[] = {
            2130969631, 2130969634
    };
    /**
     * Six values.
     */
    public static final int styleableV4[] = {
            2130968629, 2130968923, 2130969188, 2130969580, 2130969612, 2130969731
    };
    /**
     * Two values.
     */
    public static final int styleableW4[] = {
            2130968938, 2130969189
    };
    /**
     * Three consecutive values.
     */
    public static final int styleableX4[] = {
            2130969831, 2130969832, 2130969833
    };
    /**
     * Five values.
     */
    public static final int styleableY4[] = {
            16843093, 16843097, 16843173, 2130969298, 2130969710
    };
    /**
     * 14 values.
     */
    public static final int styleableZ4[] = {
            2130968651, 2130968984, 2130969148, 2130969149, 2130969154, 2130969155, 2130969159, 2130969160,
            2130969161, 2130969173, 2130969174, 2130969175, 2130969184, 2130969371
    };
    /**
     * Five values.
     */
    public static final int styleablea5[] = {
            2130969101, 2130969157, 2130969373, 2130969639, 2130969645
    };
    /**
     * 35 values, positions 0 to 34; eight consecutive values from 2130969161 fill positions 16 to
     * 23.
     */
    public static final int styleableb5[] = {
            16842931, 16842964, 16842973, 16843039, 2130968680, 2130968956, 2130968957, 2130968975,
            2130968984, 2130969101, 2130969149, 2130969151, 2130969153, 2130969154, 2130969155, 2130969156,
            2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168,
            2130969172, 2130969175, 2130969176, 2130969371, 2130969710, 2130969718, 2130969783, 2130969784,
            2130969785, 2130969786, 2130969932
    };
    /**
     * Two values.
     */
    public static final int styleablec5[] = {
            2130968766, 2130969830
    };
    /**
     * Twelve values.
     */
    public static final int styleabled5[] = {
            2130968961, 2130968962, 2130968963, 2130969266, 2130969360, 2130969368, 2130969617, 2130969625,
            2130969635, 2130969933, 2130969934, 2130969935
    };
    /**
     * Three values.
     */
    public static final int styleablee5[] = {
            16843126, 16843465, 2130969636
    };
    /**
     * One element.
     */
    public static final int styleablef5[] = {
            2130969768
    };
    /**
     * Five values.
     */
    public static final int styleableg5[] = {
            16842972, 16843551, 2130969228, 2130969612, 2130969964
    };
    /**
     * One element, also position 1 of styleables1.
     */
    public static final int styleableh5[] = {
            2130969332
    };
    /**
     * Two values.
     */
    public static final int styleablej5[] = {
            2130969376, 2130969960
    };
    /**
     * Two values.
     */
    public static final int styleablek5[] = {
            2130969638, 2130969644
    };
    /**
     * Twelve values, led by 16842948 like styleableC8.
     */
    public static final int styleablel5[] = {
            16842948, 16842987, 16842993, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042,
            2130969190, 2130969692, 2130969752, 2130969759
    };
    /**
     * One element.
     */
    public static final int styleablem5[] = {
            2130969143
    };
    /**
     * One element.
     */
    public static final int styleablen5[] = {
            2130968670
    };
    /**
     * Twelve values.
     */
    public static final int styleablep5[] = {
            16842804, 16843087, 16843088, 2130968939, 2130968941, 2130968984, 2130969093, 2130969109,
            2130969621, 2130969780, 2130969781, 2130969907
    };
    /**
     * 27 values, positions 0 to 26.
     */
    public static final int styleableq5[] = {
            16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968624, 2130968625,
            2130968635, 2130968771, 2130968846, 2130968940, 2130969098, 2130969101, 2130969109, 2130969129,
            2130969187, 2130969678, 2130969679, 2130969701, 2130969702, 2130969703, 2130969787, 2130969796,
            2130969958, 2130969965
    };
    /**
     * Ten values; the list skips 2130968878, so from position 5 on, position p holds 2130968874 +
     * p, not 2130968873 + p.
     */
    public static final int styleabler5[] = {
            2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968879, 2130968880, 2130968881,
            2130968882, 2130968883
    };
    /**
     * Eleven values; the first seven are consecutive from 2130968861.
     */
    public static final int styleableC5[] = {
            2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130968867, 2130969710,
            2130969718, 2130969780, 2130969781
    };
    /**
     * Eight values; positions 0 to 4 equal positions 0 to 4 of styleableV.
     */
    public static final int styleableD5[] = {
            16843039, 16843040, 16843840, 2130968651, 2130968665, 2130968872, 2130969710, 2130969718
    };
    /**
     * 23 values.
     */
    public static final int styleableJ5[] = {
            16842766, 16842788, 16843078, 16843486, 16843487, 2130969099, 2130969100, 2130969182, 2130969183,
            2130969377, 2130969887, 2130969888, 2130969892, 2130969893, 2130969894, 2130969898, 2130969899,
            2130969900, 2130969904, 2130969937, 2130969938, 2130969939, 2130969944
    };
    /**
     * Three consecutive values.
     */
    public static final int styleableK5[] = {
            2130969749, 2130969750, 2130969751
    };
    /**
     * Ten values.
     */
    public static final int styleableL5[] = {
            16843039, 2130968610, 2130968627, 2130968648, 2130968651, 2130968652, 2130968984, 2130969361,
            2130969710, 2130969718
    };
    /**
     * Five values.
     */
    public static final int styleableW5[] = {
            16842930, 16843126, 16843131, 16843362, 2130969668
    };
    /**
     * Two values; the second also leads styleablez8.
     */
    public static final int styleableX5[] = {
            16842960, 2130968852
    };
    /**
     * Same values as styleableH, in a separate array object.
     */
    public static final int styleableY5[] = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * One element, 16843161, shared with styleableI and styleableJ.
     */
    public static final int styleableZ5[] = {
            16843161
    };
    /**
     * One element.
     */
    public static final int styleablea6[] = {
            2130968942
    };
    /**
     * Fourteen values.
     */
    public static final int styleableb6[] = {
            16843044, 16843045, 16843074, 2130969732, 2130969757, 2130969797, 2130969798, 2130969800,
            2130969895, 2130969896, 2130969897, 2130969936, 2130969946, 2130969947
    };
    /**
     * One element, also the last value of styleablet4 and styleableg4.
     */
    public static final int styleablec6[] = {
            2130969959
    };
    /**
     * Three values.
     */
    public static final int styleabled6[] = {
            16842754, 16842994, 16843087
    };
    /**
     * 27 values from 2130969801, with 2130969823 and 2130969826 absent: position p holds
     * 2130969801 + p only up to p = 21, after which position 22 holds 2130969824 and position 24
     * holds 2130969827.
     */
    public static final int styleableh6[] = {
            2130969801, 2130969802, 2130969803, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808,
            2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816,
            2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969824, 2130969825,
            2130969827, 2130969828, 2130969829
    };
    /**
     * 16 values; the last four also end styleableDUpper.
     */
    public static final int styleableJ6[] = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969081, 2130969090, 2130969834, 2130969883
    };
    /**
     * One element.
     */
    public static final int styleableX6[] = {
            2130969878
    };
    /**
     * 71 values, so its last position is 70, the largest value held by any int constant here.
     */
    public static final int styleableZ6[] = {
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968685, 2130968686,
            2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694,
            2130968695, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968990,
            2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130969002,
            2130969003, 2130969004, 2130969005, 2130969006, 2130969008, 2130969009, 2130969012, 2130969103,
            2130969104, 2130969105, 2130969106, 2130969112, 2130969113, 2130969114, 2130969115, 2130969649,
            2130969650, 2130969651, 2130969652, 2130969653, 2130969662, 2130969663, 2130969664, 2130969671,
            2130969672, 2130969673, 2130969710, 2130969718, 2130969761, 2130969762, 2130969763, 2130969764,
            2130969765, 2130969766, 2130969767, 2130969793, 2130969794, 2130969795
    };
    /**
     * Three values.
     */
    public static final int styleabler8[] = {
            16842804, 2130968998, 2130968999
    };
    /**
     * 30 values, positions 0 to 29.
     */
    public static final int styleablev8[] = {
            16842927, 16843072, 2130968703, 2130968779, 2130968780, 2130968855, 2130968856, 2130968857,
            2130968858, 2130968859, 2130968860, 2130969294, 2130969296, 2130969362, 2130969371, 2130969619,
            2130969620, 2130969668, 2130969788, 2130969790, 2130969791, 2130969908, 2130969912, 2130969913,
            2130969914, 2130969915, 2130969916, 2130969917, 2130969919, 2130969920
    };
    /**
     * Eight values.
     */
    public static final int styleablew8[] = {
            16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968651
    };
    /**
     * Eleven values, equal to positions 1 to 11 of styleableS2.
     */
    public static final int styleablex8[] = {
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840
    };
    /**
     * Eleven values.
     */
    public static final int styleabley8[] = {
            16842960, 2130968641, 2130968849, 2130968850, 2130968979, 2130969189, 2130969609, 2130969654,
            2130969760, 2130969948, 2130969950
    };
    /**
     * Five values; the first is also position 1 of styleableX5, and the remaining four are
     * consecutive.
     */
    public static final int styleablez8[] = {
            2130968852, 2130969687, 2130969688, 2130969689, 2130969690
    };
    /**
     * Five values.
     */
    public static final int styleableA8[] = {
            16842752, 16842970, 2130969640, 2130969643, 2130969885
    };
    /**
     * Three values; they also appear in styleablel3 at positions 0, 6 and 7.
     */
    public static final int styleableB8[] = {
            16842964, 2130968651, 2130968652
    };
    /**
     * One element, 16842948, which also leads styleablea2, styleableb2, styleabled2, styleableX2
     * and styleablel5.
     */
    public static final int styleableC8[] = {
            16842948
    };
    /**
     * Three values; the last two are consecutive.
     */
    public static final int styleableD8[] = {
            16842960, 16842994, 16842995
    };
}
