package com.belrivio.pp.widget;

/**
 * Backdrop of a status icon on the info bar; the InfoBar subclass lays it out.
 */
public class Backdrop {
}
