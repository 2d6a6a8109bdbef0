// Stand-in for the host's UI DSL validation result: a message means the check failed.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(
  val message: String? = null,
  val validationState: ValidationStates = ValidationStates.validationError,
)
