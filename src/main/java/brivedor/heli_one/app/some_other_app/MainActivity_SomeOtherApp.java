/*
 * Empty activity subclass that takes all behavior from MainActivityBase.
 */
package brivedor.heli_one.app.some_other_app;

import brivedor.heli_one.app.MainActivityBase;

public class MainActivity_SomeOtherApp extends MainActivityBase {
}
