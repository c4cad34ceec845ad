/*
 * Registers thirty-three singleton bindings on a Kodein builder when the object is invoked with
 * one. Each entry pairs the type token it is bound under with the token of the type the singleton
 * creates, and gives a creator function. Kodein runs that creator the first time the bound type is
 * retrieved and keeps the instance for later lookups. The invoke call must happen while the
 * builder is still open, before the container is built. No state is kept between calls.
 */
package com.garranex.mobile.core.providers.common.container.modules

import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.bindings.Singleton

/**
 * An object rather than a class, so callers need no instance to apply the binding list.
 */
internal object CommonModuleBindings {
    /**
     * The invoke operator lets a caller write CommonModuleBindings(builder), for example inside a
     * module's init block.
     */
    operator fun invoke(builder: Kodein.Builder) {
        // Inside with, scope and contextType resolve to the builder's own members, so every
        // singleton here shares the builder's scope and context type.
        with(builder) {
            // Every entry binds one type as a synchronized singleton in the builder's own scope.
            Bind(TT(bindToken1()), null, null) with Singleton(scope, this.contextType, TT(singletonToken1()), null, true, creator1)
            // A null tag makes each binding untagged, so each type can be bound only once here. A
            // null override flag leaves a repeated binding to the builder's override policy.
            Bind(TT(bindToken2()), null, null) with Singleton(scope, this.contextType, TT(singletonToken2()), null, true, creator2)
            Bind(TT(bindToken3()), null, null) with Singleton(scope, this.contextType, TT(singletonToken3()), null, true, creator3)
            Bind(TT(bindToken4()), null, null) with Singleton(scope, this.contextType, TT(singletonToken4()), null, true, creator4)
            Bind(TT(bindToken5()), null, null) with Singleton(scope, this.contextType, TT(singletonToken5()), null, true, creator5)
            Bind(TT(bindToken6()), null, null) with Singleton(scope, this.contextType, TT(singletonToken6()), null, true, creator6)
            Bind(TT(bindToken7()), null, null) with Singleton(scope, this.contextType, TT(singletonToken7()), null, true, creator7)
            Bind(TT(bindToken8()), null, null) with Singleton(scope, this.contextType, TT(singletonToken8()), null, true, creator8)
            Bind(TT(bindToken9()), null, null) with Singleton(scope, this.contextType, TT(singletonToken9()), null, true, creator9)
            Bind(TT(bindToken10()), null, null) with Singleton(scope, this.contextType, TT(singletonToken10()), null, true, creator10)
            Bind(TT(bindToken11()), null, null) with Singleton(scope, this.contextType, TT(singletonToken11()), null, true, creator11)
            Bind(TT(bindToken12()), null, null) with Singleton(scope, this.contextType, TT(singletonToken12()), null, true, creator12)
            Bind(TT(bindToken13()), null, null) with Singleton(scope, this.contextType, TT(singletonToken13()), null, true, creator13)
            Bind(TT(bindToken14()), null, null) with Singleton(scope, this.contextType, TT(singletonToken14()), null, true, creator14)
            Bind(TT(bindToken15()), null, null) with Singleton(scope, this.contextType, TT(singletonToken15()), null, true, creator15)
            Bind(TT(bindToken16()), null, null) with Singleton(scope, this.contextType, TT(singletonToken16()), null, true, creator16)
            Bind(TT(bindToken17()), null, null) with Singleton(scope, this.contextType, TT(singletonToken17()), null, true, creator17)
            Bind(TT(bindToken18()), null, null) with Singleton(scope, this.contextType, TT(singletonToken18()), null, true, creator18)
            Bind(TT(bindToken19()), null, null) with Singleton(scope, this.contextType, TT(singletonToken19()), null, true, creator19)
            Bind(TT(bindToken20()), null, null) with Singleton(scope, this.contextType, TT(singletonToken20()), null, true, creator20)
            Bind(TT(bindToken21()), null, null) with Singleton(scope, this.contextType, TT(singletonToken21()), null, true, creator21)
            Bind(TT(bindToken22()), null, null) with Singleton(scope, this.contextType, TT(singletonToken22()), null, true, creator22)
            Bind(TT(bindToken23()), null, null) with Singleton(scope, this.contextType, TT(singletonToken23()), null, true, creator23)
            Bind(TT(bindToken24()), null, null) with Singleton(scope, this.contextType, TT(singletonToken24()), null, true, creator24)
            Bind(TT(bindToken25()), null, null) with Singleton(scope, this.contextType, TT(singletonToken25()), null, true, creator25)
            Bind(TT(bindToken26()), null, null) with Singleton(scope, this.contextType, TT(singletonToken26()), null, true, creator26)
            Bind(TT(bindToken27()), null, null) with Singleton(scope, this.contextType, TT(singletonToken27()), null, true, creator27)
            Bind(TT(bindToken28()), null, null) with Singleton(scope, this.contextType, TT(singletonToken28()), null, true, creator28)
            Bind(TT(bindToken29()), null, null) with Singleton(scope, this.contextType, TT(singletonToken29()), null, true, creator29)
            Bind(TT(bindToken30()), null, null) with Singleton(scope, this.contextType, TT(singletonToken30()), null, true, creator30)
            Bind(TT(bindToken31()), null, null) with Singleton(scope, this.contextType, TT(singletonToken31()), null, true, creator31)
            Bind(TT(bindToken32()), null, null) with Singleton(scope, this.contextType, TT(singletonToken32()), null, true, creator32)
            // The creators run lazily on first retrieval, not here, so the order of these lines
            // does not set the order of construction.
            Bind(TT(bindToken33()), null, null) with Singleton(scope, this.contextType, TT(singletonToken33()), null, true, creator33)
        }
    }
}
