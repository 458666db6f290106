/*
 * Maps a Property element, taking the name from its attribute and the value from the element's
 * text.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/** A TourML Property: a named value in a PropertySet. */
@Root(name = "Property", strict = false)
public class Property {

    @Attribute(name = "name")
    private String name;

    /**
     * Optional, so an element with no text is accepted.
     */
    @Text(required = false)
    private String property;

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }
}
