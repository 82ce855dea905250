/*
 * Holds the composable lambdas of the two USSD flow screens as singleton fields. Each lambda is
 * wrapped by composableLambdaInstance once, when its object is initialised, and that same instance
 * is reused on every composition instead of being rebuilt. Each field pairs a fixed integer key
 * with a stateless INSTANCE block, with tracking turned off. It then casts the result to the
 * function shape its slot expects: Function2 for plain content, or Function3 with a RowScope
 * receiver for content placed in a row. The opt-in is required because composableLambdaInstance
 * belongs to the runtime's compiler-facing API.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.galriren.momoassistant.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambda instances used by UssdFlowEditorScreen. */
object `ComposableSingletons$UssdFlowEditorScreenKt` {

  /**
   * The integer key identifies this lambda's group in the composition, and every field in this
   * object passes a different key. The false argument creates the instance without tracking.
   */
  internal var lambda_1: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      1453590231,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$1`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  /**
   * Field order does not follow INSTANCE numbering. This field wraps the $4 block, while $2 and $3
   * back lambda_10 and lambda_11, so match a field to its block by INSTANCE rather than by
   * position.
   */
  internal var lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      148299196,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$4`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_3: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      1887323301,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$5`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_4: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      595253892,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$6`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_5: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      949737499,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$7`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_6: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      555594244,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$8`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_7: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      -2062349725,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$9`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_8: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      -385326398,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$10`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_9: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      -2100520083,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$11`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  /**
   * The Function3 type with a RowScope receiver means callers must invoke it with a RowScope as
   * well as the Composer and Int that every field here takes.
   */
  internal var lambda_10: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
      807500759,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$2`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Like lambda_10, this needs a RowScope receiver, so it can only fill a slot that supplies one.
   */
  internal var lambda_11: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
      178003577,
      false,
      `ComposableSingletons$UssdFlowEditorScreenKt$3`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>
}

/** Shared composable lambda instances used by UssdFlowsScreen. */
object `ComposableSingletons$UssdFlowsScreenKt` {

  /**
   * This object is separate from the editor's object, so its lambda_1 and lambda_2 are different
   * fields with different keys, even though they share names with the editor's fields.
   */
  internal var lambda_1: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      -118151739,
      false,
      `ComposableSingletons$UssdFlowsScreenKt$1`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

  internal var lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      1638288175,
      false,
      `ComposableSingletons$UssdFlowsScreenKt$2`.INSTANCE,
    ) as Function2<Composer, Int, Unit>
}
