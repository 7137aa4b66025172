/*
 * Builds a dependency container. The constructor collects components from three sources: the event
 * hub, every registrar and the extra arguments. It orders them through zze.a, registers one shared
 * provider per component under each of its interfaces, and checks dependencies before returning.
 * Lookups through b only read the map filled during construction. Calling a(boolean) later
 * resolves the selected components and then releases events queued in the shared zzf, so nothing
 * published during startup is delivered before that call.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** Runtime container for Components. */
public final class zzd implements ComponentContainer {
  private final Map<Class<?>, zzh<?>> b = new HashMap<>();
  /**
   * Event hub created before any registrar runs; it is also registered as a component, so zzf,
   * Subscriber and Publisher lookups all resolve to this one instance.
   */
  private final zzf c;
  private final List<Component<?>> a;

  /** Creates a container that registers all components and validates their dependencies. */
  public zzd(
      Executor defaultExecutor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... additionalComponents) {
    this.c = new zzf(defaultExecutor);
    List<Component<?>> components = new ArrayList<>();
    components.add(
        Component.a(c, zzf.class, Subscriber.class, Publisher.class));

    for (ComponentRegistrar registrar : registrars) {
      components.addAll(registrar.getComponents());
    }
    Collections.addAll(components, additionalComponents);
    this.a = Collections.unmodifiableList(zze.a(components));
    for (Component<?> component : this.a) {
      a(component);
    }
    a();
  }

  @Override
  public final <T> Provider<T> b(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Returns null when no registered component lists the requested interface.
    return (Provider<T>) b.get(anInterface);
  }

  /**
   * Instantiates the eager components; when {@code ignoreMainThread} is set, also those for which
   * {@code f()} holds. Afterwards the queued events are published.
   */
  public final void a(boolean ignoreMainThread) {
    for (Component<?> component : a) {
      if (component.e() || (component.f() && ignoreMainThread)) {
        a((Class<?>) component.a().iterator().next());
      }
    }
    // Must follow the loop so that events published while those components are created stay queued
    // and are then replayed in the order they were published.
    c.a();
  }

  private <T> void a(Component<T> component) {
    zzh<T> wrappedProvider =
        new zzh<>(
            component.c(), new zzj(component, this));
    // All interfaces of one component map to the same zzh, so they share one instance; when two
    // components list the same interface, the later one in the ordered list replaces the earlier
    // entry.
    for (Class<? super T> iface : component.a()) {
      b.put(iface, wrappedProvider);
    }
  }

  private void a() {
    for (Component<?> component : a) {
      for (Dependency dependency : component.b()) {
        // Runs only after every component is registered, so a dependency on a component that comes
        // later in the list still counts as present.
        if (dependency.b() && !b.containsKey(dependency.a())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s", component, dependency.a()));
        }
      }
    }
  }

}
