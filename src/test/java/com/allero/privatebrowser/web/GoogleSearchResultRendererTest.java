/*
 * Parses a two-item search response with Gson into GoogleSearchResults and renders it for the
 * query "cats". Then it checks that the HTML uses the query as its title and shows each item as a
 * linked title followed by its snippet.
 */
package com.allero.privatebrowser.web;

import static org.junit.Assert.assertTrue;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.net.model.GoogleSearchResults;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSearchResultRendererTest {

    @Test
    public void rendersTheResultsFromTheAssetTemplate() throws Exception {
        GoogleSearchResults results = new Gson().fromJson("{\"items\": ["
                + "{\"title\": \"Cat\", \"link\": \"https://en.example.org/cat\", \"snippet\": \"A small mammal\"},"
                + "{\"title\": \"Kitten\", \"link\": \"https://en.example.org/kitten\", \"snippet\": \"A young cat\"}]}",
                GoogleSearchResults.class);

        String html = new GoogleSearchResultRenderer(Application.getInstance()).render(results, "cats");

        // Passing html as the assertion message prints the whole page when a check fails.
        assertTrue(html, html.contains("<title>cats</title>"));
        // The expected text fixes the template's exact markup: the title inside the anchor, then a
        // br, then the snippet with no space between them.
        assertTrue(html, html.contains("<a href=\"https://en.example.org/cat\">Cat</a><br>A small mammal"));
        assertTrue(html, html.contains("<a href=\"https://en.example.org/kitten\">Kitten</a><br>A young cat"));
    }
}
