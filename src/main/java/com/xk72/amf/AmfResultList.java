package com.xk72.amf;

import java.util.ArrayList;

/**
 * The results of one call when the response holds more than one body for it.
 */
public class AmfResultList extends ArrayList<Object> {
}
