/*
 * Wraps a SupabaseService as a one-argument function that hands each JSON object to parseLekcija
 * and returns its SupabaseLekcijaDto.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class FetchLekcijeByGradeFallbackParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseLekcija", "parseLekcija(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseLekcijaDto;", 0),
    Function1<JSONObject, SupabaseLekcijaDto> {
    override fun invoke(obj: JSONObject): SupabaseLekcijaDto {
        // The receiver is the constructor's service, so the cast holds for every call.
        return (receiver as SupabaseService).parseLekcija(obj)
    }
}
