import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Builds cartridge files from bytes made in the tests and loads them into a Machine as the
 * program does, without starting its thread.
 */
final class TestRoms {

	// a cartridge of 32K, or of the code's length when longer, with the given bytes from address
	// 0, written as a file with the extension
	static File write(String extension, int... code) throws IOException {
		// At least 32K; longer code makes the file longer.
		byte[] rom = new byte[Math.max(32768, code.length)];
		for (int i = 0; i < code.length; i++) {
			rom[i] = (byte) code[i];
		}
		// The extension stays, since the tests choose the console by it.
		File file = File.createTempFile("rom", "." + extension);
		// Removed when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), rom);
		return file;
	}

	// a Machine with the code loaded and its parts reset, ready for runFrame or executeInstruction
	static Machine load(String extension, int... code) throws IOException {
		Machine machine = new Machine();
		if (!machine.getMemory().load(write(extension, code).toURI().toURL())) {
			throw new IOException("not loaded");
		}
		// Reset after loading so the machine starts at address 0 with the new cartridge.
		machine.reset();
		return machine;
	}
}
