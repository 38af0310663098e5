package ru.pelraro.march.pechkin

import android.app.Application
import kotlin.reflect.KClass
import ru.pelraro.utils.Locator

/**
 * Hands out what a component of the application's registry (its Locator) provides.
 */
fun <C : Any, T> Application.provide(component: KClass<C>, provider: (C) -> T): T =
        provider(Locator.from(this).locate(component.java))
