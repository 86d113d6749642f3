/*
 * Single default-configured Gson instance shared through a static field.
 */
package ru.obvevex.mydiary.tools;

import com.google.gson.Gson;

public class GsonProvider {

    public static Gson GSON = new Gson();
}
