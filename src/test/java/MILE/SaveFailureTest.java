package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStoreException;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

class SaveFailureTest {

    @Test
    void aNewGameStartsWhenItsSaveCannotOpenTheRecordStore() throws Exception {
        Play.start();
        // From here on the record store cannot be opened, as on a storage error.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager real = emulator.getRecordStoreManager();
        // The proxy fails only openRecordStore and hands every other call to the real manager.
        emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
                RecordStoreManager.class.getClassLoader(), new Class<?>[] {RecordStoreManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("openRecordStore")) {
                        throw new RecordStoreException("storage error");
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping passes on the manager's own exception, not the reflection
                        // wrapper.
                        throw e.getCause();
                    }
                }));
        // A new game is saved as it starts; that save is lost and the game goes on to play.
        Play.newGame(false);
        Play.pauseInPlay();
        // 20000 is the new game's funds, so play began despite the lost save.
        assertEquals(20000, HospitalSim.funds);
        Play.resume();
    }
}
