/*
 * Binds a SupabaseService so that each JSON object given to invoke is parsed into a
 * SupabaseZadatakDto by parseZadatak.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class FetchAsocijacijeZadaciParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseZadatak", "parseZadatak(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseZadatakDto;", 0),
    Function1<JSONObject, SupabaseZadatakDto> {
    override fun invoke(obj: JSONObject): SupabaseZadatakDto {
        // The receiver is the service passed to the constructor, so the cast holds for every call.
        return (receiver as SupabaseService).parseZadatak(obj)
    }
}
