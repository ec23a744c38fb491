// Stand-in for the IDE platform's PsiElement: an element of a parsed file (none in the stand-in host).
package com.intellij.psi;

public interface PsiElement {
}
