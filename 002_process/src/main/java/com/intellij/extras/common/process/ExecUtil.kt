package com.intellij.extras.common.process

/**
 * Private and empty, so no code outside this file can use or create it.
 */
private class ExecUtil
