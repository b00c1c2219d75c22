/*
 * Holds a fixed table of int identifiers, one static final field per named entry, with no behavior
 * beyond holding them. Values run from 2131623937 to 2131624089, and each field is exactly one
 * more than the field declared before it, so declaration order and numeric order agree. Every
 * field is a compile-time constant, so code compiled against this class copies the literal into
 * its own bytecode. A changed value only takes effect in those callers after they are recompiled.
 */
package app.sensor;

public final class DeviceLayoutIds {
  /**
   * First value of the sequence; each later field adds one, e.g. mdev_generator_1_1 is 2131623937
   * + 1 = 2131623938. Inserting a new field in the middle means either giving it an
   * out-of-sequence value or shifting every value after it by one.
   */
  public static final int mdev_generator_1 = 2131623937;

  public static final int mdev_generator_1_1 = 2131623938;

  /**
   * The sensor_ entries are declared in ascending order of the four-character code after the
   * prefix (0101, 0103, 0104, 010f, 0202, ...), with a–f sorting after the digits. The codes skip
   * values, yet the numbers assigned to the fields stay consecutive.
   */
  public static final int sensor_0101_voltagehid = 2131623939;

  public static final int sensor_0103_voltageiik1_hid = 2131623940;

  public static final int sensor_0104_voltageiik2_hid = 2131623941;

  /**
   * This field and the next share the code 010f but hold different values (2131623942 and
   * 2131623943). Only the trailing suffix separates them, so the code alone does not pick out a
   * single field.
   */
  public static final int sensor_010f_voltage = 2131623942;

  public static final int sensor_010f_voltagehid = 2131623943;

  public static final int sensor_0202_amperhid = 2131623944;

  public static final int sensor_0203_galvanometerhid = 2131623945;

  public static final int sensor_0204_electrometerhid = 2131623946;

  public static final int sensor_0205_galvanometerfhid = 2131623947;

  public static final int sensor_0207_amperhid = 2131623948;

  public static final int sensor_020e_galvanometer = 2131623949;

  public static final int sensor_020f_ampermeter = 2131623950;

  public static final int sensor_0301_temphid = 2131623951;

  public static final int sensor_0302_hightemphid = 2131623952;

  public static final int sensor_0303_airtempanemometerhid = 2131623953;

  public static final int sensor_0304_atmtemphid = 2131623954;

  public static final int sensor_0305_tempsurfhid = 2131623955;

  public static final int sensor_0306_templiqgashid = 2131623956;

  public static final int sensor_0307_tempsoilhid = 2131623957;

  public static final int sensor_0308_tempdohid = 2131623958;

  /**
   * This field has the same suffix as the field above but a different code, and a distinct value:
   * 2131623958 for 0308 against 2131623959 for 0309. Neither can be dropped as a duplicate.
   */
  public static final int sensor_0309_tempdohid = 2131623959;

  public static final int sensor_030a_tempairliquid = 2131623960;

  public static final int sensor_030b_tempwatersoil = 2131623961;

  public static final int sensor_0310_hightemp = 2131623962;

  public static final int sensor_0401_presshid = 2131623963;

  public static final int sensor_0403_atmpresshid = 2131623964;

  public static final int sensor_0404_diffpresshid = 2131623965;

  public static final int sensor_0405_manometricpresshid = 2131623966;

  public static final int sensor_0501_lighthid = 2131623967;

  public static final int sensor_0502_dlighthid = 2131623968;

  public static final int sensor_0510_uvindexhid = 2131623969;

  public static final int sensor_0520_irsensorhid = 2131623970;

  public static final int sensor_0601_teslameterhid = 2131623971;

  public static final int sensor_0602_teslameter_v2 = 2131623972;

  public static final int sensor_0603_teslameterv2hid = 2131623973;

  public static final int sensor_0610_emfmeterhid = 2131623974;

  /**
   * The x, y and z entries for one quantity are three separate fields with consecutive values,
   * 2131623975 to 2131623977 here. The same pattern repeats for winddirection (2131623978 to
   * 2131623980) and for the accelerometer entries further down.
   */
  public static final int sensor_0621_compassxhid = 2131623975;

  public static final int sensor_0622_compassyhid = 2131623976;

  public static final int sensor_0623_compasszhid = 2131623977;

  public static final int sensor_0624_winddirectionxhid = 2131623978;

  public static final int sensor_0625_winddirectionyhid = 2131623979;

  public static final int sensor_0626_winddirectionzhid = 2131623980;

  public static final int sensor_0627_teslatempmeter = 2131623981;

  public static final int sensor_0701_orpmeterhid = 2131623982;

  public static final int sensor_0702_phmeterhid = 2131623983;

  public static final int sensor_0703_echemhid = 2131623984;

  public static final int sensor_0704_elchempothid = 2131623985;

  public static final int sensor_0705_echemhidtest = 2131623986;

  public static final int sensor_0708_phecp = 2131623987;

  public static final int sensor_0709_phionmeter = 2131623988;

  public static final int sensor_070a_phecporp = 2131623989;

  public static final int sensor_070d_orpphionranges = 2131623990;

  public static final int sensor_070f_phmeter = 2131623991;

  /**
   * Same suffix as the next field but under code 0710 rather than 0711, with values 2131623992 and
   * 2131623993. Like the tempdohid pair, the code is what tells them apart.
   */
  public static final int sensor_0710_conductometerhid = 2131623992;

  public static final int sensor_0711_conductometerhid = 2131623993;

  public static final int sensor_0720_dropcounterhid = 2131623994;

  public static final int sensor_0730_colorimeterhid = 2131623995;

  public static final int sensor_0731_colorimetertype1hid = 2131623996;

  public static final int sensor_0732_colorimetertype2hid = 2131623997;

  public static final int sensor_0733_colorimetertype3hid = 2131623998;

  public static final int sensor_0734_colorimetertype4hid = 2131623999;

  public static final int sensor_0735_colorimeterhid = 2131624000;

  /**
   * The colorimeter4type1 to colorimeter4type4 entries under codes 073a to 073d parallel
   * colorimetertype1 to colorimetertype4 under 0731 to 0734. They take their own values,
   * 2131624001 to 2131624004, rather than reusing the earlier ones.
   */
  public static final int sensor_073a_colorimeter4type1 = 2131624001;

  public static final int sensor_073b_colorimeter4type2 = 2131624002;

  public static final int sensor_073c_colorimeter4type3 = 2131624003;

  public static final int sensor_073d_colorimeter4type4 = 2131624004;

  public static final int sensor_073e_colorimeterhid = 2131624005;

  public static final int sensor_0740_turbidimeterhid = 2131624006;

  public static final int sensor_0741_turbidimeter940nmhid = 2131624007;

  public static final int sensor_0742_turbidimeteri2c940nmhid = 2131624008;

  public static final int sensor_0750_ionmeterhid = 2131624009;

  public static final int sensor_0751_no3ionhid = 2131624010;

  public static final int sensor_0752_clionhid = 2131624011;

  public static final int sensor_0753_caionhid = 2131624012;

  public static final int sensor_0754_nh4ionhid = 2131624013;

  public static final int sensor_075a_no3ionph = 2131624014;

  public static final int sensor_075b_clionph = 2131624015;

  public static final int sensor_075c_caionph = 2131624016;

  public static final int sensor_0761_dometerhid = 2131624017;

  public static final int sensor_0762_doxymeterhid = 2131624018;

  public static final int sensor_0763_doxymeterhid = 2131624019;

  public static final int sensor_0801_humidityhid = 2131624020;

  public static final int sensor_0810_soilmoisturehid = 2131624021;

  public static final int sensor_0901_soundhid = 2131624022;

  public static final int sensor_0902_soundhidultra = 2131624023;

  public static final int sensor_0910_noizehid = 2131624024;

  public static final int sensor_0911_noisemeterhid = 2131624025;

  public static final int sensor_0912_soundlevelble = 2131624026;

  public static final int sensor_0913_noiseble = 2131624027;

  public static final int sensor_091f_noisemeterhid = 2131624028;

  public static final int sensor_0a00_ecghid = 2131624029;

  public static final int sensor_0a01_ecghid = 2131624030;

  /**
   * Two fields share the code 0a02 here: heartrate is 2131624031 and heartratehid is 2131624032.
   * The code segment alone does not identify a field in this pair.
   */
  public static final int sensor_0a02_heartrate = 2131624031;

  public static final int sensor_0a02_heartratehid = 2131624032;

  public static final int sensor_0a03_heartratehidmed = 2131624033;

  public static final int sensor_0a05_ecgble = 2131624034;

  public static final int sensor_0a06_gsrhid = 2131624035;

  public static final int sensor_0a10_tempbodyhid = 2131624036;

  public static final int sensor_0a11_bodytemphid = 2131624037;

  public static final int sensor_0a12_bodytemp = 2131624038;

  public static final int sensor_0a20_bloodpressure = 2131624039;

  public static final int sensor_0a21_bloodpressureosc = 2131624040;

  public static final int sensor_0a22_bloodpressure = 2131624041;

  public static final int sensor_0a23_bloodpressureh = 2131624042;

  public static final int sensor_0a24_bloodpressurel = 2131624043;

  public static final int sensor_0a25_bloodpressurepulse = 2131624044;

  /**
   * Three breathrate fields follow under codes 0a30, 0a31 and 0a32, with values 2131624045 to
   * 2131624047. They differ only in code.
   */
  public static final int sensor_0a30_breathrate = 2131624045;

  public static final int sensor_0a31_breathrate = 2131624046;

  public static final int sensor_0a32_breathrate = 2131624047;

  public static final int sensor_1001_anemometerhid = 2131624048;

  public static final int sensor_1010_geigerhid = 2131624049;

  public static final int sensor_1101_accelerometerxhid = 2131624050;

  public static final int sensor_1102_accelerometeryhid = 2131624051;

  public static final int sensor_1103_accelerometerzhid = 2131624052;

  public static final int sensor_110a_pedometer = 2131624053;

  public static final int sensor_1110_forcehid = 2131624054;

  public static final int sensor_1111_forcehid = 2131624055;

  public static final int sensor_1112_dinamometerhid = 2131624056;

  public static final int sensor_1113_scales = 2131624057;

  public static final int sensor_1115_dinamometerhid = 2131624058;

  public static final int sensor_1116_force = 2131624059;

  public static final int sensor_1117_forceble = 2131624060;

  public static final int sensor_1120_distancehid = 2131624061;

  public static final int sensor_1130_rotarymotionhid = 2131624062;

  public static final int sensor_1131_position1 = 2131624063;

  public static final int sensor_1132_position2 = 2131624064;

  public static final int sensor_1133_position3 = 2131624065;

  public static final int sensor_1134_position4 = 2131624066;

  public static final int sensor_1135_rotarymotion = 2131624067;

  public static final int sensor_1136_position1ble = 2131624068;

  public static final int sensor_1137_position2ble = 2131624069;

  public static final int sensor_1138_position3ble = 2131624070;

  public static final int sensor_1139_position4ble = 2131624071;

  public static final int sensor_113a_photogatehid = 2131624072;

  public static final int sensor_113b_photogateslavehid = 2131624073;

  public static final int sensor_1210_carbondioxidehid = 2131624074;

  public static final int sensor_1211_carbondioxided1hid = 2131624075;

  public static final int sensor_1212_carbondioxidemhzhid = 2131624076;

  public static final int sensor_121f_carbondioxidek42hid = 2131624077;

  public static final int sensor_1220_oxygenhid = 2131624078;

  public static final int sensor_1230_carbonmonoxidehid = 2131624079;

  public static final int sensor_ff01_termostatehid = 2131624080;

  public static final int sensor_ff10_drelay = 2131624081;

  /**
   * The two oscill fields carry no four-character code and come after the ff-coded entries. This
   * breaks the code ordering, while the values stay consecutive (2131624082, 2131624083).
   */
  public static final int sensor_oscill_v1 = 2131624082;

  public static final int sensor_oscill_v2 = 2131624083;

  /**
   * The template_ entries close the table: six fields, dd0001 to dd0006, with values 2131624084
   * through 2131624089. The last of these is the largest value in the class.
   */
  public static final int template_dd0001_button = 2131624084;

  public static final int template_dd0002_spisok4 = 2131624085;

  public static final int template_dd0003_u = 2131624086;

  public static final int template_dd0004_freq = 2131624087;

  public static final int template_dd0005_phase = 2131624088;

  public static final int template_dd0006_koef = 2131624089;

  /**
   * Private and empty, so no instance can be created from outside. Every member is static and is
   * read directly through the class name.
   */
  private DeviceLayoutIds() {
  }
}
