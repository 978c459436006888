package com.renravo.sweetsleep.util.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Class to serialize POJO
 */
public class JSONSerializer {

    /**
     * Method to serialize POJO
     */
    public String serialize(Object model) {

        return new Gson().toJson(model);
    }

    /**
     * Method to parse data to POJO
     */
    public <T> T deserialize(String data, Type type) {
        // Takes a Type rather than a Class so generic targets such as lists keep their element
        // type.
        return new Gson().fromJson(data, type);
    }
}
