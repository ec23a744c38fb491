// Stand-in for the IDE platform's IndexIdRuleValidator: the statistics rule that accepts index names.
package com.intellij.util.indexing.diagnostic

class IndexIdRuleValidator
