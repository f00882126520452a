package com.melretor.is;

// Base class for objects that need different treatment if they are
// binary (files) or scalars (params)
abstract class Part {
    private String name;

    Part(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * Both flags default to false; a subclass overrides the one that describes it.
     */
    boolean isFile() {
        return false;
    }

    boolean isParam() {
        return false;
    }
}
