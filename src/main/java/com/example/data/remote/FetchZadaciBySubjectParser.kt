/*
 * Turns a SupabaseService into a one-argument function that maps one JSON object to a
 * SupabaseZadatakDto via parseZadatak.
 */
package com.example.data.remote

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

internal class FetchZadaciBySubjectParser(service: SupabaseService) :
    FunctionReferenceImpl(1, service, SupabaseService::class.java, "parseZadatak", "parseZadatak(Lorg/json/JSONObject;)Lcom/example/data/remote/SupabaseZadatakDto;", 0),
    Function1<JSONObject, SupabaseZadatakDto> {
    override fun invoke(obj: JSONObject): SupabaseZadatakDto {
        // Delegates to parseZadatak on the bound service; exceptions from parsing are not caught
        // here.
        return (receiver as SupabaseService).parseZadatak(obj)
    }
}
