/*
 * Turns a SupabaseService into a one-argument function that maps one JSON object to a
 * SupabaseLekcijaDto through the service's parseLekcija.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class FetchAllLekcijeParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseLekcija", "parseLekcija(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseLekcijaDto;", 0),
    Function1<JSONObject, SupabaseLekcijaDto> {
    override fun invoke(obj: JSONObject): SupabaseLekcijaDto {
        // Casts the bound receiver back to the service; any exception from parsing is not caught
        // here.
        return (receiver as SupabaseService).parseLekcija(obj)
    }
}
