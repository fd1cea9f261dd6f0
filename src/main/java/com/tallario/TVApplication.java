/*
 * Exposes SugoiTVApplication unchanged as this package's application class.
 */
package com.tallario;

import com.sugoitv.SugoiTVApplication;

public class TVApplication extends SugoiTVApplication {
}
