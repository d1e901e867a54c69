/*
 * Turns a SupabaseService into a one-argument function that maps one JSON object to a
 * SupabaseLekcijaDto via parseLekcija.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

/**
 * Arity 1 matches the single JSONObject parameter that invoke accepts.
 */
internal class FetchLekcijeByGradePrimaryParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseLekcija", "parseLekcija(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseLekcijaDto;", 0),
    Function1<JSONObject, SupabaseLekcijaDto> {
    override fun invoke(obj: JSONObject): SupabaseLekcijaDto {
        return (receiver as SupabaseService).parseLekcija(obj)
    }
}
