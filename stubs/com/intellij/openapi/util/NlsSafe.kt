// Stand-in for the IDE platform's localisation annotation.
package com.intellij.openapi.util

annotation class NlsSafe
