/*
 * Scope annotation that makes each module provider a single instance per component.
 */
package com.estimote.cloud_plugin.proximity.dagger

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
internal annotation class ProximityCloudScope
