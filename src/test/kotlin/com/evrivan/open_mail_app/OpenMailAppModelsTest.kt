/*
 * Checks that the mail models read JSON through Gson and write back the same text.
 */
package com.evrivan.open_mail_app

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class OpenMailAppModelsTest {
    private val gson = Gson()

    @Test
    fun readsAndWritesTheGivenKeys() {
        val json = """{"to":["a@x.org"],"cc":[],"bcc":["b@x.org"],"subject":"Hi","body":"Text"}"""
        val content = gson.fromJson(json, EmailContent::class.java)
        assertEquals(EmailContent(listOf("a@x.org"), emptyList(), listOf("b@x.org"), "Hi", "Text"), content)
        // Equal text requires the fields to be written in the order of the input keys, with the
        // empty cc list kept.
        assertEquals(json, gson.toJson(content))
        assertEquals("""{"name":"Mail"}""", gson.toJson(gson.fromJson("""{"name":"Mail"}""", App::class.java)))
    }
}
