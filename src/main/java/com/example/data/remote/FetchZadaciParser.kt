/*
 * Binds a SupabaseService so that each JSON object given to invoke becomes a SupabaseZadatakDto
 * through parseZadatak.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

/**
 * The superclass stores arity 1, the bound service, the owner class, the method name and its JVM
 * signature.
 */
internal class FetchZadaciParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseZadatak", "parseZadatak(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseZadatakDto;", 0),
    Function1<JSONObject, SupabaseZadatakDto> {
    override fun invoke(obj: JSONObject): SupabaseZadatakDto {
        return (receiver as SupabaseService).parseZadatak(obj)
    }
}
