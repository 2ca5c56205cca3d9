/*
 * Registers a listener that takes over watching the client config file whenever the config bound
 * to ClientConfig.SPEC loads from a file. The library's default watcher gets an empty callback for
 * that path, and a daemon thread watches the file's directory instead. When the file changes, the
 * reload runs on the Minecraft main thread: it reloads the file, rebinds SPEC and dispatches a
 * Reloading event. The static watcher holds the newest WatchService, so a later Loading event
 * closes the previous one and ends its thread.
 */
package io.github.zensavan.singulo.client;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileWatcher;

import io.github.zensavan.singulo.Singulo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchService;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

final class LegacyClientConfig {
	/**
	 * Only the latest service is kept, because closing it is the only way the matching thread is
	 * stopped.
	 */
	private static WatchService watcher;

	private LegacyClientConfig() {
	}

	static void register(IEventBus bus) {
		bus.addListener((net.minecraftforge.fml.event.config.ModConfigEvent.Loading event) -> {
			ModConfig config = event.getConfig();
			// Any other config, or one whose data is not file-backed, is left alone.
			if (config.getSpec() != io.github.zensavan.singulo.generated.ClientConfig.SPEC
					|| !(config.getConfigData() instanceof CommentedFileConfig fileConfig)) {
				return;
			}
			// This is true while a reload is queued but not yet run, so a burst of events queues
			// one reload, not many.
			AtomicBoolean reloading = new AtomicBoolean();
			try {
				// The empty callback keeps the default watcher from reacting, so only the thread
				// below handles changes.
				FileWatcher.defaultInstance().setWatch(fileConfig.getNioPath(), () -> {
				});
				// Closing the old service makes its blocked take() throw
				// ClosedWatchServiceException, which ends that thread quietly.
				if (watcher != null) {
					watcher.close();
				}
				Path path = fileConfig.getNioPath().toAbsolutePath();
				WatchService service = path.getFileSystem().newWatchService();
				watcher = service;
				// WatchService registers directories, not files, so the parent is watched and
				// events for other files are filtered out below; ENTRY_CREATE also catches a file
				// that is replaced rather than edited.
				path.getParent().register(service, java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY,
						java.nio.file.StandardWatchEventKinds.ENTRY_CREATE);
				Runnable runnable = () -> {
					if (reloading.compareAndSet(false, true)) {
						Minecraft.m_91087_().execute(() -> {
							// The flag is cleared before loading, so a change that lands during
							// the load queues one more reload.
							reloading.set(false);
							try {
								fileConfig.load();
								io.github.zensavan.singulo.generated.ClientConfig.SPEC.setConfig(fileConfig);
								ModList.get().getModContainerById("singulo")
										.orElseThrow()
										.dispatchConfigEvent(new ModConfigEvent.Reloading(config));
							} catch (RuntimeException reloadFailure) {
								Singulo.LOGGER.error("Cannot reload Singulo client configuration", reloadFailure);
							}
						});
					}
				};
				Thread thread = new Thread(() -> {
					// Try-with-resources closes the service on any exit from the loop.
					try (service) {
						while (true) {
							java.nio.file.WatchKey key = service.take();
							boolean changed = false;
							for (java.nio.file.WatchEvent<?> event : key.pollEvents()) {
								// OVERFLOW means events were dropped, so it is treated as a
								// possible change to the file.
								if (event.kind() == java.nio.file.StandardWatchEventKinds.OVERFLOW
										|| path.getFileName().equals(event.context())) {
									changed = true;
								}
							}
							// A key that cannot be reset means the directory is no longer
							// watchable, so the thread ends.
							if (!key.reset()) {
								return;
							}
							// A missing file, such as one deleted between events, does not trigger
							// a reload.
							if (changed && Files.isRegularFile(path)) {
								runnable.run();
							}
						}
					} catch (java.nio.file.ClosedWatchServiceException stopped) {
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
					} catch (IOException failure) {
						Singulo.LOGGER.error("Cannot watch Singulo client configuration", failure);
					}
				}, "singulo-client-config-watch");
				// As a daemon, the thread does not keep the JVM alive at shutdown.
				thread.setDaemon(true);
				thread.start();
			} catch (IOException failure) {
				throw new IllegalStateException("Cannot watch Singulo client configuration", failure);
			}
		});
	}
}
