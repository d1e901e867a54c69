/*
 * Binds a SupabaseService so that each JSON object given to invoke is parsed into a
 * SupabaseLekcijaDto by parseLekcija.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class FetchLekcijeParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseLekcija", "parseLekcija(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseLekcijaDto;", 0),
    Function1<JSONObject, SupabaseLekcijaDto> {
    override fun invoke(obj: JSONObject): SupabaseLekcijaDto {
        // Delegates to parseLekcija on the bound service; exceptions from parsing are not caught
        // here.
        return (receiver as SupabaseService).parseLekcija(obj)
    }
}
