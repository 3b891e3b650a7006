package com.renrovan.framework.channel.global;

import java.util.HashMap;

/**
 * The entries of tgscfg.xml: each string element's name mapped to its text.
 */
public class ConfigMap extends HashMap<String, String> {
}
