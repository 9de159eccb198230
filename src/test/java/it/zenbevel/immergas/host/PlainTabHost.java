package it.zenbevel.immergas.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration: replaces Robolectric's TabHost shadow, which puts the tab indicators on the
 * TabHost instead of its TabWidget, so that the real TabHost code runs.
 */
@Implements(TabHost.class)
public class PlainTabHost extends ShadowViewGroup
{
}
