/*
 * Wraps a SupabaseService as a one-argument function that hands each JSON object to parseZadatak
 * and returns its SupabaseZadatakDto.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class FetchZadaciIncrementalParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseZadatak", "parseZadatak(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseZadatakDto;", 0),
    Function1<JSONObject, SupabaseZadatakDto> {
    override fun invoke(obj: JSONObject): SupabaseZadatakDto {
        // The receiver is the constructor's service, so the cast holds on every call.
        return (receiver as SupabaseService).parseZadatak(obj)
    }
}
