/*
 * Wraps a SupabaseService as a one-argument function that parses each JSON object into a
 * SupabaseZadatakDto with parseZadatak.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class FetchMojBrojZadaciParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseZadatak", "parseZadatak(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseZadatakDto;", 0),
    Function1<JSONObject, SupabaseZadatakDto> {
    override fun invoke(obj: JSONObject): SupabaseZadatakDto {
        // The receiver is the service given to the constructor, so the cast holds for every call.
        return (receiver as SupabaseService).parseZadatak(obj)
    }
}
