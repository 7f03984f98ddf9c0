package com.lorvevel.sdk.api.device;

import java.io.Serializable;

/**
 * The API strategy a {@link LorvevelDevice} offers. The device only holds it; nothing reads a
 * member of it.
 */
public class ApiStrategy implements Serializable {
}
