/*
 * Two sound categories, BGM and SE, matching PlayListItem's two lists.
 */
package com.renravo.sweetsleep.model;

public enum  SoundType {
    BGM,
    SE
}
