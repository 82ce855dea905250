package com.galriren.momoassistant.presentation.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the contacts screen
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ContactsScreenKt` {
    /**
     * Each lambda is built once, when this object is first used, and then shared, so callers reuse
     * one instance instead of allocating a new one on every call.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1012856601,
        false, `ComposableSingletons$ContactsScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-1690515029,
        false, `ComposableSingletons$ContactsScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * The cast must match the receiver the caller invokes with. RowScope lambdas run inside a Row,
     * and LazyItemScope lambdas run as lazy list item content.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1666076622, false, `ComposableSingletons$ContactsScreenKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-2034607308,
        false, `ComposableSingletons$ContactsScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1778274845, false, `ComposableSingletons$ContactsScreenKt$5`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_6: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(904005254, false, `ComposableSingletons$ContactsScreenKt$6`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2130549606, false, `ComposableSingletons$ContactsScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
