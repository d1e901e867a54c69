/*
 * Turns a ZnanjkoViewModel into a one-argument callback that hands each chosen KlikercicAgeGroup
 * to selectKlikercicAgeGroup.
 */
package com.example

import com.example.klikercic.KlikercicAgeGroup
import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 1, name and JVM signature given to FunctionReferenceImpl describe the target method
 * for reflection and reference equality.
 */
internal class SelectKlikercicAgeGroup(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "selectKlikercicAgeGroup", "selectKlikercicAgeGroup(Lcom/example/klikercic/KlikercicAgeGroup;)V", 0), Function1<KlikercicAgeGroup, Unit> {
    override fun invoke(group: KlikercicAgeGroup) { (this.receiver as ZnanjkoViewModel).selectKlikercicAgeGroup(group) }
}
