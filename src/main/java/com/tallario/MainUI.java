/*
 * Exposes the inherited com.sugoitv.MainUI unchanged under the com.tallario package.
 */
package com.tallario;

public class MainUI extends com.sugoitv.MainUI {
}
