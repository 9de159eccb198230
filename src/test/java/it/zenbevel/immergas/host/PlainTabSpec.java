package it.zenbevel.immergas.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host configuration: lets the real TabHost.TabSpec code run (see PlainTabHost).
 */
@Implements(TabHost.TabSpec.class)
public class PlainTabSpec
{
}
