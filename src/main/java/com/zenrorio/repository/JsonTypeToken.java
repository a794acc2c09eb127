package com.zenrorio.repository;

import com.google.gson.reflect.TypeToken;

/**
 * TypeToken-Hilfsklasse für Gson.
 */
public final class JsonTypeToken extends TypeToken {
}
