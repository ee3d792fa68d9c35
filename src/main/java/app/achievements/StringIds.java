/*
 * Declares 208 fixed int values as public static final fields of a final class, which serves only
 * as a namespace. Every initialiser is a literal, so each field is a compile-time constant.
 * Callers receive a copy of the number at compile time rather than reading it from this class at
 * run time, so any class that uses a field must be recompiled before a changed value takes effect
 * there.
 */
package app.achievements;

/**
 * Reading one of these constants from another class does not trigger initialisation of this class,
 * because the compiler has already substituted the number. No static initialiser here would
 * therefore be guaranteed to run before the values are used.
 */
public final class StringIds {
  /**
   * Fields come in rows of four. Within each position the values rise from row to row: the first
   * position reads 2131296447, 2131296448, 2131296449 across the first three rows. Each row itself
   * rises from left to right, as 2131296447, 2131296586, 2131296779, 2131296970 here. No single
   * sort order holds across the whole class.
   */
  public static final int res_7f0900bf = 2131296447;

  public static final int res_7f09014a = 2131296586;

  public static final int res_7f09020b = 2131296779;

  public static final int res_7f0902ca = 2131296970;

  public static final int res_7f0900c0 = 2131296448;

  public static final int res_7f09014d = 2131296589;

  public static final int res_7f09020c = 2131296780;

  public static final int res_7f0902cd = 2131296973;

  public static final int res_7f0900c1 = 2131296449;

  public static final int res_7f09014f = 2131296591;

  public static final int res_7f09020f = 2131296783;

  public static final int res_7f0902d0 = 2131296976;

  public static final int res_7f0900c2 = 2131296450;

  public static final int res_7f090161 = 2131296609;

  public static final int res_7f090210 = 2131296784;

  public static final int res_7f0902d2 = 2131296978;

  public static final int res_7f0900c3 = 2131296451;

  public static final int res_7f090168 = 2131296616;

  public static final int res_7f090211 = 2131296785;

  public static final int res_7f0902d3 = 2131296979;

  public static final int res_7f0900c4 = 2131296452;

  public static final int res_7f090169 = 2131296617;

  public static final int res_7f090213 = 2131296787;

  public static final int res_7f0902d5 = 2131296981;

  public static final int res_7f0900c5 = 2131296453;

  public static final int res_7f09016b = 2131296619;

  public static final int res_7f090215 = 2131296789;

  public static final int res_7f0902d6 = 2131296982;

  public static final int res_7f0900c6 = 2131296454;

  public static final int res_7f09016c = 2131296620;

  public static final int res_7f090217 = 2131296791;

  public static final int res_7f0902d7 = 2131296983;

  public static final int res_7f0900c7 = 2131296455;

  public static final int res_7f090170 = 2131296624;

  public static final int res_7f090218 = 2131296792;

  public static final int res_7f0902da = 2131296986;

  /**
   * In the first position the sequence skips a number here. The row above starts at 2131296455 and
   * this row at 2131296457, and no field in the class holds 2131296456, so the constants cannot be
   * treated as an unbroken range.
   */
  public static final int res_7f0900c9 = 2131296457;

  public static final int res_7f090171 = 2131296625;

  public static final int res_7f090219 = 2131296793;

  public static final int res_7f0902dc = 2131296988;

  public static final int res_7f0900d1 = 2131296465;

  public static final int res_7f090172 = 2131296626;

  public static final int res_7f09021a = 2131296794;

  public static final int res_7f0902e5 = 2131296997;

  public static final int res_7f0900d2 = 2131296466;

  public static final int res_7f09018a = 2131296650;

  public static final int res_7f09021c = 2131296796;

  public static final int res_7f0902e7 = 2131296999;

  public static final int res_7f0900db = 2131296475;

  public static final int res_7f09018b = 2131296651;

  public static final int res_7f09021e = 2131296798;

  public static final int res_7f0902e8 = 2131297000;

  public static final int res_7f0900dd = 2131296477;

  public static final int res_7f09018e = 2131296654;

  public static final int res_7f09021f = 2131296799;

  public static final int res_7f0902e9 = 2131297001;

  public static final int res_7f0900e2 = 2131296482;

  public static final int res_7f090190 = 2131296656;

  public static final int res_7f090221 = 2131296801;

  public static final int res_7f0902eb = 2131297003;

  public static final int res_7f0900e5 = 2131296485;

  public static final int res_7f090191 = 2131296657;

  public static final int res_7f090229 = 2131296809;

  public static final int res_7f0902ec = 2131297004;

  public static final int res_7f0900ed = 2131296493;

  public static final int res_7f090192 = 2131296658;

  public static final int res_7f09022c = 2131296812;

  public static final int res_7f0902ed = 2131297005;

  public static final int res_7f0900f2 = 2131296498;

  public static final int res_7f090193 = 2131296659;

  public static final int res_7f09022d = 2131296813;

  public static final int res_7f0902ee = 2131297006;

  public static final int res_7f0900f5 = 2131296501;

  public static final int res_7f090196 = 2131296662;

  public static final int res_7f09023a = 2131296826;

  public static final int res_7f0902ef = 2131297007;

  public static final int res_7f0900f7 = 2131296503;

  public static final int res_7f090197 = 2131296663;

  public static final int res_7f09023c = 2131296828;

  public static final int res_7f0902f0 = 2131297008;

  public static final int res_7f0900f8 = 2131296504;

  public static final int res_7f090198 = 2131296664;

  public static final int res_7f09023f = 2131296831;

  public static final int res_7f0902f1 = 2131297009;

  public static final int res_7f0900f9 = 2131296505;

  public static final int res_7f090199 = 2131296665;

  public static final int res_7f090246 = 2131296838;

  public static final int res_7f0902f2 = 2131297010;

  public static final int res_7f0900fa = 2131296506;

  public static final int res_7f09019a = 2131296666;

  public static final int res_7f09024c = 2131296844;

  public static final int res_7f0902f3 = 2131297011;

  public static final int res_7f0900fb = 2131296507;

  public static final int res_7f09019b = 2131296667;

  public static final int res_7f09024d = 2131296845;

  public static final int res_7f0902f4 = 2131297012;

  public static final int res_7f0900fc = 2131296508;

  public static final int res_7f09019c = 2131296668;

  public static final int res_7f09024f = 2131296847;

  public static final int res_7f0902f5 = 2131297013;

  public static final int res_7f0900fd = 2131296509;

  public static final int res_7f09019d = 2131296669;

  public static final int res_7f090250 = 2131296848;

  /**
   * The largest value in this class is declared here. Integer.MAX_VALUE exceeds it by 2147483647 -
   * 2131297014 = 16186633, so int arithmetic that adds more than that to it overflows into
   * negative numbers.
   */
  public static final int res_7f0902f6 = 2131297014;

  /**
   * The first position of the rows restarts here at 2131296260, the smallest value in the class
   * and 754 below the largest. Code must not assume a later field holds a larger number than an
   * earlier one.
   */
  public static final int res_7f090004 = 2131296260;

  public static final int res_7f0900fe = 2131296510;

  public static final int res_7f09019e = 2131296670;

  public static final int res_7f090274 = 2131296884;

  public static final int res_7f090006 = 2131296262;

  public static final int res_7f0900ff = 2131296511;

  public static final int res_7f0901a0 = 2131296672;

  public static final int res_7f09027e = 2131296894;

  public static final int res_7f09000a = 2131296266;

  public static final int res_7f090104 = 2131296516;

  public static final int res_7f0901a2 = 2131296674;

  public static final int res_7f090292 = 2131296914;

  public static final int res_7f090012 = 2131296274;

  public static final int res_7f09010a = 2131296522;

  public static final int res_7f0901a3 = 2131296675;

  public static final int res_7f0902a4 = 2131296932;

  public static final int res_7f090036 = 2131296310;

  public static final int res_7f09010b = 2131296523;

  public static final int res_7f0901a4 = 2131296676;

  public static final int res_7f0902a5 = 2131296933;

  public static final int res_7f090057 = 2131296343;

  public static final int res_7f09010e = 2131296526;

  public static final int res_7f0901a9 = 2131296681;

  public static final int res_7f0902a7 = 2131296935;

  public static final int res_7f090058 = 2131296344;

  public static final int res_7f090110 = 2131296528;

  public static final int res_7f0901aa = 2131296682;

  public static final int res_7f0902a9 = 2131296937;

  public static final int res_7f09005b = 2131296347;

  public static final int res_7f090114 = 2131296532;

  public static final int res_7f0901d2 = 2131296722;

  public static final int res_7f0902aa = 2131296938;

  public static final int res_7f090066 = 2131296358;

  public static final int res_7f090115 = 2131296533;

  public static final int res_7f0901d7 = 2131296727;

  public static final int res_7f0902ab = 2131296939;

  public static final int res_7f090074 = 2131296372;

  public static final int res_7f090117 = 2131296535;

  public static final int res_7f0901d8 = 2131296728;

  public static final int res_7f0902ac = 2131296940;

  public static final int res_7f090078 = 2131296376;

  public static final int res_7f090120 = 2131296544;

  public static final int res_7f0901d9 = 2131296729;

  public static final int res_7f0902ad = 2131296941;

  public static final int res_7f090079 = 2131296377;

  public static final int res_7f090121 = 2131296545;

  public static final int res_7f0901da = 2131296730;

  public static final int res_7f0902ae = 2131296942;

  public static final int res_7f09007a = 2131296378;

  public static final int res_7f090123 = 2131296547;

  public static final int res_7f0901db = 2131296731;

  public static final int res_7f0902af = 2131296943;

  public static final int res_7f09007b = 2131296379;

  public static final int res_7f090124 = 2131296548;

  public static final int res_7f0901dc = 2131296732;

  public static final int res_7f0902b0 = 2131296944;

  public static final int res_7f09007c = 2131296380;

  public static final int res_7f090125 = 2131296549;

  public static final int res_7f0901e6 = 2131296742;

  public static final int res_7f0902b1 = 2131296945;

  public static final int res_7f090084 = 2131296388;

  public static final int res_7f090126 = 2131296550;

  public static final int res_7f0901e9 = 2131296745;

  public static final int res_7f0902b2 = 2131296946;

  public static final int res_7f090092 = 2131296402;

  public static final int res_7f090128 = 2131296552;

  public static final int res_7f0901ea = 2131296746;

  public static final int res_7f0902b3 = 2131296947;

  public static final int res_7f090093 = 2131296403;

  public static final int res_7f09012b = 2131296555;

  public static final int res_7f0901eb = 2131296747;

  public static final int res_7f0902b4 = 2131296948;

  public static final int res_7f0900a1 = 2131296417;

  public static final int res_7f09012f = 2131296559;

  public static final int res_7f0901f0 = 2131296752;

  public static final int res_7f0902b5 = 2131296949;

  public static final int res_7f0900a2 = 2131296418;

  public static final int res_7f090130 = 2131296560;

  public static final int res_7f0901f6 = 2131296758;

  public static final int res_7f0902b7 = 2131296951;

  public static final int res_7f0900ad = 2131296429;

  public static final int res_7f090131 = 2131296561;

  public static final int res_7f0901f7 = 2131296759;

  public static final int res_7f0902b9 = 2131296953;

  public static final int res_7f0900b2 = 2131296434;

  public static final int res_7f090134 = 2131296564;

  public static final int res_7f090200 = 2131296768;

  public static final int res_7f0902bc = 2131296956;

  public static final int res_7f0900b8 = 2131296440;

  public static final int res_7f090135 = 2131296565;

  public static final int res_7f090201 = 2131296769;

  public static final int res_7f0902bd = 2131296957;

  public static final int res_7f0900ba = 2131296442;

  public static final int res_7f090136 = 2131296566;

  public static final int res_7f090205 = 2131296773;

  public static final int res_7f0902be = 2131296958;

  public static final int res_7f0900bc = 2131296444;

  public static final int res_7f09013f = 2131296575;

  public static final int res_7f090206 = 2131296774;

  public static final int res_7f0902bf = 2131296959;

  /**
   * The final row does not hold the largest values. Its 2131296445 and 2131296969 sit just below
   * the first row's 2131296447 and 2131296970, so the last declared field is not the maximum.
   */
  public static final int res_7f0900bd = 2131296445;

  public static final int res_7f090142 = 2131296578;

  public static final int res_7f09020a = 2131296778;

  public static final int res_7f0902c9 = 2131296969;

  /**
   * The constructor does nothing and every field is static, so an instance offers nothing beyond
   * reading the same constants through the class name.
   */
  public StringIds() {
  }
}
