/*
 * Holds static data shared across the app: a support contact list, a mutable piracy flag, an array
 * of Android package names and a sorted integer lookup table. None of these members has behaviour
 * of its own. The table is filled once by the static initializer when the class is first loaded,
 * so any reader that touches the class sees the table already complete.
 */
package com.evnevo.fakegps_route;

import java.util.TreeMap;

public class FakeGpsConstants {

  /**
   * Entries use the display-name-plus-address form, and the field is an array, so callers handle
   * it as a list rather than as a single string.
   */
  public static final String[] SUPPORT_EMAILS =
      { "App Support <support@mail.example>" };
  /**
   * This is a boxed, unsynchronized static that starts false and is shared by every reader in the
   * process, so any code that sets it changes what all later readers see.
   */
  public static Boolean pirated = false;
  /**
   * The final modifier only stops the reference from being reassigned; any code can still
   * overwrite individual elements of the array.
   */
  public static final String[] FAKE_GPS_PACKAGES = { "com.theappninjas.gpsjoystick",
      "com.ltp.pro.fakelocation", "com.gsmartstudio.fakegps", "com.devone.fakegps",
      "com.devone.fakegpsdonate", "com.gpscontroller", "com.gpscontroller.free", "com.fly.gps",
      "fr.devtwo.mockapp", "com.blogspot.newapphorizons.fakegps", "com.evezzon.fakegps",
      "com.lkr.fakelocation", "com.fakegps.joystick", "ru.devthree.mocklocations",
      "tk.kureksofts.fakegps", "fake.gpsgo.gpslocation", "com.devfour.fakegpsforpokemon",
      "com.devfive.geotag", "com.dixuny.fakegpsjoystick", "com.kfn.fakegpslocation",
      "com.necrobot.pokemon.fakegps", "com.lovestyle.mapwalker.android", "com.fakegps.mock",
      "com.devsix.gpslock", "com.devseven.fakegpspro", "a1brains.com.fakegps",
      "com.orsan.apps.maps.fakegps", "es.excellentapps.fakegpsgo",
      "flygpsone.akgsolutions.com",
      "deveight.locationmap",
      "com.devnine.apps.mockgps",
      "com.fakegps.mockfakelocation",
      "com.fakegps.joystickpokemon"
      , "mappstreet.com.fakegpslocation",
      "deveight.locationmap",
      "movegps.joy.stick"



      , "com.delvedapps.fakegpscontroller"
      , "com.rosteam.fakegps"
      , "de.appsmadeingermany.gpsfakelocation"
      , "net.devten.mockapp"
      , "net.xnano.android.gpsfakerunning"
      , "a1brains.com.fakegps"
      ,
      "com.aumentia.pokefind"
  };


  /**
   * Lookup table of integer pairs, sorted by key.
   */
  public static final TreeMap<Integer, Integer> SPEED_TABLE = new TreeMap<>();

  static {
    // Keys run from 1 to 1355 and the values never decrease as the keys grow. With a TreeMap, a
    // lookup for a key that falls between two rows, such as 12, can use floorEntry or ceilingEntry
    // to land on the 10 or 15 row and get 7 or 9.
    SPEED_TABLE.put(1, 1);
    SPEED_TABLE.put(2, 2);
    SPEED_TABLE.put(3, 3);
    SPEED_TABLE.put(4, 3);
    SPEED_TABLE.put(5, 4);
    SPEED_TABLE.put(8, 5);
    SPEED_TABLE.put(10, 7);
    SPEED_TABLE.put(15, 9);
    SPEED_TABLE.put(20, 12);
    SPEED_TABLE.put(25, 15);
    SPEED_TABLE.put(30, 17);
    SPEED_TABLE.put(35, 18);
    SPEED_TABLE.put(40, 19);
    SPEED_TABLE.put(45, 19);
    SPEED_TABLE.put(50, 20);
    SPEED_TABLE.put(60, 21);
    SPEED_TABLE.put(70, 23);
    SPEED_TABLE.put(80, 24);
    SPEED_TABLE.put(90, 25);
    SPEED_TABLE.put(100, 26);
    SPEED_TABLE.put(125, 29);
    SPEED_TABLE.put(150, 32);
    SPEED_TABLE.put(175, 34);
    SPEED_TABLE.put(201, 37);
    SPEED_TABLE.put(250, 41);
    SPEED_TABLE.put(300, 46);
    SPEED_TABLE.put(328, 48);
    SPEED_TABLE.put(350, 50);
    SPEED_TABLE.put(400, 54);
    SPEED_TABLE.put(450, 58);
    SPEED_TABLE.put(500, 62);
    SPEED_TABLE.put(550, 66);
    SPEED_TABLE.put(600, 70);
    SPEED_TABLE.put(650, 74);
    SPEED_TABLE.put(700, 77);
    SPEED_TABLE.put(751, 82);
    // Keys 751 and 802 both map to 82, and keys 40 and 45 both map to 19, so the mapping is not
    // one-to-one and cannot be inverted without losing keys.
    SPEED_TABLE.put(802, 82);
    SPEED_TABLE.put(839, 88);
    SPEED_TABLE.put(897, 90);
    SPEED_TABLE.put(900, 91);
    SPEED_TABLE.put(948, 95);
    SPEED_TABLE.put(1007, 98);
    SPEED_TABLE.put(1020, 102);
    SPEED_TABLE.put(1100, 104);
    SPEED_TABLE.put(1180, 109);
    SPEED_TABLE.put(1200, 111);
    SPEED_TABLE.put(1221, 113);
    SPEED_TABLE.put(1300, 117);
    SPEED_TABLE.put(1344, 119);
    // 1355 is the largest key, so a ceiling lookup above it finds nothing, while a floor lookup
    // above it returns 120.
    SPEED_TABLE.put(1355, 120);
  }
}
