// Replacement for the JSON library's array: a list of values.
package org.b.a;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class a_2 extends ArrayList {
}
