/*
 * Supplies the database name. get asks the provider for a Context on each call and passes it to
 * provideDbName, which runs PersistenceModule.dbName through v4.d_2.c together with a non-null
 * message.
 */
package app.persistence;

import android.content.Context;

public final class ContextFactory implements v4.b_2<String> {
  private final l9.a_2<Context> contextProvider;

  public ContextFactory(l9.a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    return provideDbName(contextProvider.get());
  }

  public static ContextFactory create(l9.a_2<Context> contextProvider) {
    return new ContextFactory(contextProvider);
  }

  public static String provideDbName(Context context) {
    return v4.d_2.c(PersistenceModule.dbName(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
