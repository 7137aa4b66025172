/*
 * Supplies ContentTypeHeaderInterceptor, which has no dependencies. create() returns one static
 * factory, yet each get() makes a new interceptor.
 */
package com.estimote.cloud_plugin.common;

import dagger.internal.Factory;

public final class ContentTypeHeaderInterceptor_Factory implements Factory<ContentTypeHeaderInterceptor> {
  private static final ContentTypeHeaderInterceptor_Factory INSTANCE = new ContentTypeHeaderInterceptor_Factory();

  @Override
  public ContentTypeHeaderInterceptor get() {  
    return new ContentTypeHeaderInterceptor();
  }

  public static Factory<ContentTypeHeaderInterceptor> create() {  
    return INSTANCE;
  }
}
