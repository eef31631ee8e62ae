// Replacement for the JSON library's object: a map of member names to values.
package org.b.a;

import java.util.HashMap;

public class c extends HashMap<String, Object> {
}
