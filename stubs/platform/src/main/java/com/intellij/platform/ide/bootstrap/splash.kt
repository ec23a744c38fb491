// Stand-in for the IDE platform's splash handling: the stand-in host shows no splash screen, so there is
// nothing to hide.
package com.intellij.platform.ide.bootstrap

import java.awt.Window

fun hideSplashBeforeShow(window: Window) {}
