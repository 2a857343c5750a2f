package com.renvaren.dmdplayground;

/**
 * All fields are static but not final. They cannot be switch case labels, and any code can
 * reassign them.
 */
public abstract class ResourceIds {
    /**
     * resA through resZ are 26 consecutive values, starting one above resLowerZ.
     */
    public static int resA = 2131230905;
    public static int resB = 2131230906;
    public static int resC = 2131230907;
    public static int resD = 2131230908;
    public static int resE = 2131230909;
    public static int resF = 2131230910;
    public static int resG = 2131230911;
    public static int resH = 2131230912;
    public static int resI = 2131230913;
    public static int resJ = 2131230914;
    public static int resK = 2131230915;
    public static int resL = 2131230916;
    public static int resM = 2131230917;
    public static int resN = 2131230918;
    public static int resO = 2131230919;
    public static int resP = 2131230920;
    public static int resQ = 2131230921;
    public static int resR = 2131230922;
    public static int resS = 2131230923;
    public static int resT = 2131230924;
    public static int resU = 2131230925;
    public static int resV = 2131230926;
    public static int resW = 2131230927;
    public static int resX = 2131230928;
    public static int resY = 2131230929;
    public static int resZ = 2131230930;

    /**
     * resLowerA through resLowerZ are 26 consecutive values.
     */
    public static int resLowerA = 2131230879;
    public static int resLowerB = 2131230880;
    public static int resLowerC = 2131230881;
    public static int resLowerD = 2131230882;
    public static int resLowerE = 2131230883;
    public static int resLowerF = 2131230884;
    public static int resLowerG = 2131230885;
    public static int resLowerH = 2131230886;
    public static int resLowerI = 2131230887;
    public static int resLowerJ = 2131230888;
    public static int resLowerK = 2131230889;
    public static int resLowerL = 2131230890;
    public static int resLowerM = 2131230891;
    public static int resLowerN = 2131230892;
    public static int resLowerO = 2131230893;
    public static int resLowerP = 2131230894;
    public static int resLowerQ = 2131230895;
    public static int resLowerR = 2131230896;
    public static int resLowerS = 2131230897;
    public static int resLowerT = 2131230898;
    public static int resLowerU = 2131230899;
    public static int resLowerV = 2131230900;
    public static int resLowerW = 2131230901;
    public static int resLowerX = 2131230902;
    public static int resLowerY = 2131230903;
    public static int resLowerZ = 2131230904;

    /**
     * Unlike the first two groups, this group has gaps between some neighbours, for example resA0
     * to resB0 and resG0 to resH0.
     */
    public static int resA0 = 2131230971;
    public static int resB0 = 2131230975;
    public static int resC0 = 2131230976;
    public static int resD0 = 2131230977;
    public static int resE0 = 2131230978;
    public static int resF0 = 2131230979;
    public static int resG0 = 2131230980;
    public static int resH0 = 2131230988;
    public static int resI0 = 2131230989;
    public static int resJ0 = 2131230993;
    public static int resK0 = 2131230999;
    public static int resL0 = 2131231000;
    public static int resM0 = 2131231001;
    public static int resN0 = 2131231002;
    public static int resO0 = 2131231003;
    public static int resP0 = 2131231004;
    public static int resQ0 = 2131231005;
    public static int resR0 = 2131231007;
    public static int resS0 = 2131231008;
    public static int resT0 = 2131231009;
    public static int resU0 = 2131231010;
    public static int resV0 = 2131231011;
    public static int resW0 = 2131231012;
    public static int resX0 = 2131231013;
    public static int resY0 = 2131231014;
    public static int resZ0 = 2131231015;

    /**
     * Starts one above resZ. Consecutive up to resLowerV0, with gaps from resLowerW0 on.
     */
    public static int resLowerA0 = 2131230931;
    public static int resLowerB0 = 2131230932;
    public static int resLowerC0 = 2131230933;
    public static int resLowerD0 = 2131230934;
    public static int resLowerE0 = 2131230935;
    public static int resLowerF0 = 2131230936;
    public static int resLowerG0 = 2131230937;
    public static int resLowerH0 = 2131230938;
    public static int resLowerI0 = 2131230939;
    public static int resLowerJ0 = 2131230940;
    public static int resLowerK0 = 2131230941;
    public static int resLowerL0 = 2131230942;
    public static int resLowerM0 = 2131230943;
    public static int resLowerN0 = 2131230944;
    public static int resLowerO0 = 2131230945;
    public static int resLowerP0 = 2131230946;
    public static int resLowerQ0 = 2131230947;
    public static int resLowerR0 = 2131230948;
    public static int resLowerS0 = 2131230949;
    public static int resLowerT0 = 2131230950;
    public static int resLowerU0 = 2131230951;
    public static int resLowerV0 = 2131230952;
    public static int resLowerW0 = 2131230954;
    public static int resLowerX0 = 2131230959;
    public static int resLowerY0 = 2131230968;
    public static int resLowerZ0 = 2131230970;

    /**
     * 26 consecutive values, starting one above resLowerZ1.
     */
    public static int resA1 = 2131231042;
    public static int resB1 = 2131231043;
    public static int resC1 = 2131231044;
    public static int resD1 = 2131231045;
    public static int resE1 = 2131231046;
    public static int resF1 = 2131231047;
    public static int resG1 = 2131231048;
    public static int resH1 = 2131231049;
    public static int resI1 = 2131231050;
    public static int resJ1 = 2131231051;
    public static int resK1 = 2131231052;
    public static int resL1 = 2131231053;
    public static int resM1 = 2131231054;
    public static int resN1 = 2131231055;
    public static int resO1 = 2131231056;
    public static int resP1 = 2131231057;
    public static int resQ1 = 2131231058;
    public static int resR1 = 2131231059;
    public static int resS1 = 2131231060;
    public static int resT1 = 2131231061;
    public static int resU1 = 2131231062;
    public static int resV1 = 2131231063;
    public static int resW1 = 2131231064;
    public static int resX1 = 2131231065;
    public static int resY1 = 2131231066;
    public static int resZ1 = 2131231067;

    /**
     * 26 consecutive values, starting one above resZ0.
     */
    public static int resLowerA1 = 2131231016;
    public static int resLowerB1 = 2131231017;
    public static int resLowerC1 = 2131231018;
    public static int resLowerD1 = 2131231019;
    public static int resLowerE1 = 2131231020;
    public static int resLowerF1 = 2131231021;
    public static int resLowerG1 = 2131231022;
    public static int resLowerH1 = 2131231023;
    public static int resLowerI1 = 2131231024;
    public static int resLowerJ1 = 2131231025;
    public static int resLowerK1 = 2131231026;
    public static int resLowerL1 = 2131231027;
    public static int resLowerM1 = 2131231028;
    public static int resLowerN1 = 2131231029;
    public static int resLowerO1 = 2131231030;
    public static int resLowerP1 = 2131231031;
    public static int resLowerQ1 = 2131231032;
    public static int resLowerR1 = 2131231033;
    public static int resLowerS1 = 2131231034;
    public static int resLowerT1 = 2131231035;
    public static int resLowerU1 = 2131231036;
    public static int resLowerV1 = 2131231037;
    public static int resLowerW1 = 2131231038;
    public static int resLowerX1 = 2131231039;
    public static int resLowerY1 = 2131231040;
    public static int resLowerZ1 = 2131231041;

    /**
     * 26 consecutive values, starting one above resLowerZ2.
     */
    public static int resA2 = 2131231169;
    public static int resB2 = 2131231170;
    public static int resC2 = 2131231171;
    public static int resD2 = 2131231172;
    public static int resE2 = 2131231173;
    public static int resF2 = 2131231174;
    public static int resG2 = 2131231175;
    public static int resH2 = 2131231176;
    public static int resI2 = 2131231177;
    public static int resJ2 = 2131231178;
    public static int resK2 = 2131231179;
    public static int resL2 = 2131231180;
    public static int resM2 = 2131231181;
    public static int resN2 = 2131231182;
    public static int resO2 = 2131231183;
    public static int resP2 = 2131231184;
    public static int resQ2 = 2131231185;
    public static int resR2 = 2131231186;
    public static int resS2 = 2131231187;
    public static int resT2 = 2131231188;
    public static int resU2 = 2131231189;
    public static int resV2 = 2131231190;
    public static int resW2 = 2131231191;
    public static int resX2 = 2131231192;
    public static int resY2 = 2131231193;
    public static int resZ2 = 2131231194;

    /**
     * Starts one above resZ1. Values are skipped before resLowerJ2 and resLowerM2, and there is a
     * large jump before resLowerU2.
     */
    public static int resLowerA2 = 2131231068;
    public static int resLowerB2 = 2131231069;
    public static int resLowerC2 = 2131231070;
    public static int resLowerD2 = 2131231071;
    public static int resLowerE2 = 2131231072;
    public static int resLowerF2 = 2131231073;
    public static int resLowerG2 = 2131231074;
    public static int resLowerH2 = 2131231075;
    public static int resLowerI2 = 2131231076;
    public static int resLowerJ2 = 2131231078;
    public static int resLowerK2 = 2131231079;
    public static int resLowerL2 = 2131231080;
    public static int resLowerM2 = 2131231082;
    public static int resLowerN2 = 2131231083;
    public static int resLowerO2 = 2131231084;
    public static int resLowerP2 = 2131231085;
    public static int resLowerQ2 = 2131231086;
    public static int resLowerR2 = 2131231087;
    public static int resLowerS2 = 2131231088;
    public static int resLowerT2 = 2131231089;
    public static int resLowerU2 = 2131231163;
    public static int resLowerV2 = 2131231164;
    public static int resLowerW2 = 2131231165;
    public static int resLowerX2 = 2131231166;
    public static int resLowerY2 = 2131231167;
    public static int resLowerZ2 = 2131231168;

    /**
     * 20 consecutive values, resLowerA3 through resLowerT3, starting one above resZ2.
     */
    public static int resLowerA3 = 2131231195;
    public static int resLowerB3 = 2131231196;
    public static int resLowerC3 = 2131231197;
    public static int resLowerD3 = 2131231198;
    public static int resLowerE3 = 2131231199;
    public static int resLowerF3 = 2131231200;
    public static int resLowerG3 = 2131231201;
    public static int resLowerH3 = 2131231202;
    public static int resLowerI3 = 2131231203;
    public static int resLowerJ3 = 2131231204;
    public static int resLowerK3 = 2131231205;
    public static int resLowerL3 = 2131231206;
    public static int resLowerM3 = 2131231207;
    public static int resLowerN3 = 2131231208;
    public static int resLowerO3 = 2131231209;
    public static int resLowerP3 = 2131231210;
    public static int resLowerQ3 = 2131231211;
    public static int resLowerR3 = 2131231212;
    public static int resLowerS3 = 2131231213;
    public static int resLowerT3 = 2131231214;
}
