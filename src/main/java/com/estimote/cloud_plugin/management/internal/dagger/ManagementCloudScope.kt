/*
 * Scope annotation that makes each binding marked with it a single instance per component.
 */
package com.estimote.cloud_plugin.management.internal.dagger

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
internal annotation class ManagementCloudScope
