/*
 * Declares int constants, each named Code followed by its own decimal value and sometimes a letter
 * suffix, so every name reads as the number it holds. Values run from 0 to 170 in no sorted order,
 * and many values are declared more than once under different names. Implementing classes inherit
 * the names unqualified.
 */
package org.lanreren.swf;

public interface SwfConstants {
    /**
     * Code1 and Code8 come before Code0, so declaration order does not follow value.
     */
    public static final int Code1 = 1;
    public static final int Code8 = 8;
    public static final int Code0 = 0;
    /**
     * Every name with a B or C suffix repeats a value already held by the name without the suffix,
     * so comparing against either name matches the same input; two such names cannot both be case
     * labels in one switch, since that would be a duplicate label.
     */
    public static final int Code1B = 1;
    public static final int Code2 = 2;
    public static final int Code4 = 4;
    public static final int Code5 = 5;
    public static final int Code6 = 6;
    public static final int Code7 = 7;
    public static final int Code8B = 8;
    public static final int Code9 = 9;
    /**
     * Code10, Code48 and Code75 hold the same values as the literal cases in DefaultTagFactory.
     */
    public static final int Code10 = 10;
    public static final int Code11 = 11;
    public static final int Code12 = 12;
    public static final int Code13 = 13;
    public static final int Code14 = 14;
    public static final int Code15 = 15;
    public static final int Code17 = 17;
    public static final int Code18 = 18;
    public static final int Code19 = 19;
    public static final int Code20 = 20;
    public static final int Code21 = 21;
    public static final int Code22 = 22;
    public static final int Code23 = 23;
    public static final int Code24 = 24;
    public static final int Code26 = 26;
    public static final int Code28 = 28;
    public static final int Code32 = 32;
    public static final int Code33 = 33;
    public static final int Code34 = 34;
    public static final int Code35 = 35;
    public static final int Code36 = 36;
    public static final int Code37 = 37;
    public static final int Code39 = 39;
    public static final int Code40 = 40;
    public static final int Code41 = 41;
    public static final int Code42 = 42;
    public static final int Code43 = 43;
    public static final int Code45 = 45;
    public static final int Code46 = 46;
    public static final int Code47 = 47;
    public static final int Code48 = 48;
    public static final int Code49 = 49;
    public static final int Code50 = 50;
    public static final int Code51 = 51;
    public static final int Code60 = 60;
    public static final int Code61 = 61;
    public static final int Code75 = 75;
    /**
     * Code128 is the first value above 75; the entries from here on return to small values again,
     * mostly as suffixed repeats.
     */
    public static final int Code128 = 128;
    /**
     * Code0 and Code0B both hold 0, the type at which TagReader stops reading tags.
     */
    public static final int Code0B = 0;
    public static final int Code129 = 129;
    public static final int Code131 = 131;
    public static final int Code4B = 4;
    public static final int Code5B = 5;
    public static final int Code6B = 6;
    public static final int Code7B = 7;
    public static final int Code8C = 8;
    public static final int Code9B = 9;
    public static final int Code138 = 138;
    public static final int Code139 = 139;
    public static final int Code140 = 140;
    public static final int Code10B = 10;
    public static final int Code11B = 11;
    public static final int Code12B = 12;
    public static final int Code13B = 13;
    public static final int Code14B = 14;
    public static final int Code15B = 15;
    /**
     * Code16 has no other name; it is one of the few values in this later run declared only once.
     */
    public static final int Code16 = 16;
    public static final int Code17B = 17;
    public static final int Code18B = 18;
    public static final int Code19B = 19;
    public static final int Code20B = 20;
    public static final int Code33B = 33;
    public static final int Code21B = 21;
    public static final int Code150 = 150;
    public static final int Code23B = 23;
    public static final int Code24B = 24;
    public static final int Code153 = 153;
    public static final int Code157 = 157;
    public static final int Code158 = 158;
    public static final int Code28B = 28;
    public static final int Code29 = 29;
    public static final int Code154 = 154;
    public static final int Code159 = 159;
    public static final int Code32B = 32;
    public static final int Code34B = 34;
    public static final int Code35B = 35;
    public static final int Code36B = 36;
    public static final int Code37B = 37;
    public static final int Code38 = 38;
    public static final int Code39B = 39;
    public static final int Code40B = 40;
    public static final int Code41B = 41;
    public static final int Code141 = 141;
    public static final int Code48B = 48;
    public static final int Code49B = 49;
    public static final int Code50B = 50;
    public static final int Code51B = 51;
    public static final int Code52 = 52;
    public static final int Code53 = 53;
    public static final int Code54 = 54;
    public static final int Code55 = 55;
    /**
     * Code170 is the largest value declared here.
     */
    public static final int Code170 = 170;
    public static final int Code61B = 61;
    public static final int Code82 = 82;
    public static final int Code136 = 136;
    public static final int Code155 = 155;
    public static final int Code60B = 60;
    public static final int Code65 = 65;
    public static final int Code58 = 58;
    public static final int Code59 = 59;
    public static final int Code70 = 70;
    public static final int Code73 = 73;
    public static final int Code78 = 78;
    public static final int Code66 = 66;
    public static final int Code66B = 66;
    public static final int Code83 = 83;
    public static final int Code64 = 64;
    public static final int Code79 = 79;
    public static final int Code69 = 69;
    public static final int Code148 = 148;
    public static final int Code74 = 74;
    public static final int Code75B = 75;
    public static final int Code68 = 68;
    public static final int Code71 = 71;
    public static final int Code72 = 72;
    public static final int Code63 = 63;
    public static final int Code96 = 96;
    public static final int Code99 = 99;
    public static final int Code97 = 97;
    public static final int Code100 = 100;
    public static final int Code101 = 101;
    public static final int Code98 = 98;
    public static final int Code81 = 81;
    public static final int Code80 = 80;
    public static final int Code76 = 76;
    public static final int Code62 = 62;
    public static final int Code77 = 77;
    public static final int Code135 = 135;
    /**
     * Code20C is a third name for 20, after Code20 and Code20B.
     */
    public static final int Code20C = 20;
}
