/*
 * Declares 146 fixed int values as public static final fields of a final class, so the class acts
 * only as a namespace that callers read statically. Each field is set from a literal, which makes
 * it a compile-time constant. The Java compiler copies that number into every class that uses the
 * field, so a changed value reaches those classes only after they are recompiled as well. No field
 * reads another, and no method computes anything.
 */
package app.achievements;

/**
 * Being final, the class cannot be extended, and because every member is static, any instance
 * holds no data of its own.
 */
public final class DrawableIds {
  /**
   * Declaration order does not sort the values. The first three fields hold 2131230988, 2131231149
   * and 2131231316, and the fourth drops back to 2131230995. Each initialiser is a literal, so
   * reordering the fields changes no value and leaves no field reading another before it is set.
   */
  public static final int res_7f08010c = 2131230988;

  /**
   * As compile-time constants, these fields can serve as case labels in a switch on an int. A
   * value computed at run time could not be used that way, so turning any field into a computed
   * one would break such switches.
   */
  public static final int res_7f0801ad = 2131231149;

  public static final int res_7f080254 = 2131231316;

  public static final int res_7f080113 = 2131230995;

  public static final int res_7f0801b5 = 2131231157;

  public static final int res_7f080255 = 2131231317;

  public static final int res_7f080116 = 2131230998;

  public static final int res_7f0801b6 = 2131231158;

  public static final int res_7f080256 = 2131231318;

  public static final int res_7f080118 = 2131231000;

  public static final int res_7f0801b7 = 2131231159;

  public static final int res_7f080257 = 2131231319;

  public static final int res_7f08011d = 2131231005;

  public static final int res_7f0801b8 = 2131231160;

  public static final int res_7f080258 = 2131231320;

  public static final int res_7f080121 = 2131231009;

  public static final int res_7f0801c7 = 2131231175;

  public static final int res_7f080259 = 2131231321;

  public static final int res_7f080123 = 2131231011;

  public static final int res_7f0801c8 = 2131231176;

  public static final int res_7f08025a = 2131231322;

  public static final int res_7f080128 = 2131231016;

  public static final int res_7f0801c9 = 2131231177;

  public static final int res_7f08025b = 2131231323;

  public static final int res_7f080129 = 2131231017;

  public static final int res_7f0801ca = 2131231178;

  public static final int res_7f08025c = 2131231324;

  public static final int res_7f08012a = 2131231018;

  public static final int res_7f0801cb = 2131231179;

  public static final int res_7f08025d = 2131231325;

  public static final int res_7f08012b = 2131231019;

  public static final int res_7f0801ce = 2131231182;

  public static final int res_7f08025e = 2131231326;

  public static final int res_7f08012c = 2131231020;

  public static final int res_7f0801cf = 2131231183;

  public static final int res_7f08025f = 2131231327;

  public static final int res_7f08012d = 2131231021;

  public static final int res_7f0801d0 = 2131231184;

  public static final int res_7f080260 = 2131231328;

  public static final int res_7f08012e = 2131231022;

  public static final int res_7f0801d8 = 2131231192;

  public static final int res_7f080263 = 2131231331;

  public static final int res_7f080130 = 2131231024;

  public static final int res_7f0801d9 = 2131231193;

  public static final int res_7f080265 = 2131231333;

  public static final int res_7f080136 = 2131231030;

  public static final int res_7f0801da = 2131231194;

  /**
   * The largest value in this class sits here. It leaves 2147483647 - 2131231334 = 16252313 of
   * headroom below Integer.MAX_VALUE, so adding 16252314 or more to it in int arithmetic wraps to
   * a negative number.
   */
  public static final int res_7f080266 = 2131231334;

  public static final int res_7f080139 = 2131231033;

  public static final int res_7f0801db = 2131231195;

  public static final int res_7f08013a = 2131231034;

  public static final int res_7f0801dc = 2131231196;

  public static final int res_7f08013b = 2131231035;

  /**
   * Neighbouring numbers are not always declared together. res_7f0801dc holds 2131231196 and this
   * field holds 2131231197, yet another field is declared between them, so code must not infer one
   * constant's value from its position in the class.
   */
  public static final int res_7f0801dd = 2131231197;

  public static final int res_7f08013c = 2131231036;

  public static final int res_7f0801de = 2131231198;

  public static final int res_7f08013d = 2131231037;

  public static final int res_7f0801df = 2131231199;

  public static final int res_7f08013e = 2131231038;

  public static final int res_7f0801e0 = 2131231200;

  public static final int res_7f08013f = 2131231039;

  public static final int res_7f0801e1 = 2131231201;

  public static final int res_7f080140 = 2131231040;

  public static final int res_7f0801e2 = 2131231202;

  public static final int res_7f08014f = 2131231055;

  public static final int res_7f0801e3 = 2131231203;

  public static final int res_7f080150 = 2131231056;

  public static final int res_7f0801e4 = 2131231204;

  /**
   * The smallest value in this class is declared here. It lies 2131231334 - 2131230859 = 475 below
   * the largest, so every constant falls within a span of 476 consecutive integers, though not
   * every integer in that span is used.
   */
  public static final int res_7f08008b = 2131230859;

  public static final int res_7f080151 = 2131231057;

  public static final int res_7f0801e5 = 2131231205;

  public static final int res_7f08008c = 2131230860;

  public static final int res_7f080152 = 2131231058;

  public static final int res_7f0801e6 = 2131231206;

  public static final int res_7f08008d = 2131230861;

  public static final int res_7f080153 = 2131231059;

  public static final int res_7f0801e7 = 2131231207;

  public static final int res_7f08008e = 2131230862;

  public static final int res_7f080154 = 2131231060;

  public static final int res_7f0801e8 = 2131231208;

  public static final int res_7f08008f = 2131230863;

  public static final int res_7f080155 = 2131231061;

  public static final int res_7f0801e9 = 2131231209;

  public static final int res_7f080090 = 2131230864;

  public static final int res_7f08016b = 2131231083;

  public static final int res_7f0801ea = 2131231210;

  public static final int res_7f080091 = 2131230865;

  public static final int res_7f08016c = 2131231084;

  public static final int res_7f0801eb = 2131231211;

  public static final int res_7f080092 = 2131230866;

  public static final int res_7f080179 = 2131231097;

  public static final int res_7f0801ec = 2131231212;

  public static final int res_7f080093 = 2131230867;

  public static final int res_7f08017a = 2131231098;

  public static final int res_7f0801ed = 2131231213;

  public static final int res_7f0800ed = 2131230957;

  public static final int res_7f08017b = 2131231099;

  public static final int res_7f0801ee = 2131231214;

  public static final int res_7f0800ee = 2131230958;

  public static final int res_7f08017c = 2131231100;

  public static final int res_7f0801ef = 2131231215;

  public static final int res_7f0800ef = 2131230959;

  public static final int res_7f08017d = 2131231101;

  public static final int res_7f0801f0 = 2131231216;

  public static final int res_7f0800f0 = 2131230960;

  public static final int res_7f08017e = 2131231102;

  public static final int res_7f0801f1 = 2131231217;

  public static final int res_7f0800f1 = 2131230961;

  public static final int res_7f08017f = 2131231103;

  public static final int res_7f0801f2 = 2131231218;

  public static final int res_7f0800f2 = 2131230962;

  public static final int res_7f080180 = 2131231104;

  public static final int res_7f080216 = 2131231254;

  public static final int res_7f0800f3 = 2131230963;

  public static final int res_7f08018c = 2131231116;

  public static final int res_7f080217 = 2131231255;

  public static final int res_7f0800f4 = 2131230964;

  public static final int res_7f08018d = 2131231117;

  public static final int res_7f080218 = 2131231256;

  public static final int res_7f0800f5 = 2131230965;

  public static final int res_7f08018e = 2131231118;

  public static final int res_7f080219 = 2131231257;

  public static final int res_7f0800f6 = 2131230966;

  public static final int res_7f08018f = 2131231119;

  public static final int res_7f08021a = 2131231258;

  public static final int res_7f0800f7 = 2131230967;

  public static final int res_7f080190 = 2131231120;

  public static final int res_7f08021b = 2131231259;

  public static final int res_7f0800f8 = 2131230968;

  public static final int res_7f080191 = 2131231121;

  public static final int res_7f08021c = 2131231260;

  /**
   * The values are not contiguous. The field before this one holds 2131230968 and this one holds
   * 2131230970, and no field in the class holds 2131230969, so stepping through the range by one
   * does not always land on a declared constant.
   */
  public static final int res_7f0800fa = 2131230970;

  public static final int res_7f080192 = 2131231122;

  public static final int res_7f08024f = 2131231311;

  public static final int res_7f0800fb = 2131230971;

  public static final int res_7f080193 = 2131231123;

  public static final int res_7f080250 = 2131231312;

  public static final int res_7f080107 = 2131230983;

  public static final int res_7f08019d = 2131231133;

  public static final int res_7f080251 = 2131231313;

  public static final int res_7f080108 = 2131230984;

  public static final int res_7f08019e = 2131231134;

  public static final int res_7f080252 = 2131231314;

  public static final int res_7f080109 = 2131230985;

  public static final int res_7f0801ac = 2131231148;

  public static final int res_7f080253 = 2131231315;

  /**
   * The public no-argument constructor does nothing. Objects made with it add no state, and
   * reading a field through one gives the same constant as reading it through the class.
   */
  public DrawableIds() {
  }
}
