/*
 * Empty abstract base type extended by each record class here.
 */
package it.syvelio.android.brc.common.nfc.model;

public abstract class BrcNdefRecord {}
