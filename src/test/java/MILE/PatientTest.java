package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PatientTest {

    @Test
    void aPatientIsDiagnosedAndThenCured() throws Exception {
        Play.start();
        Play.newGame(false);
        Play.hire(); // the receptionist (role 0) in the lobby
        Play.equip(1); // a diagnosis bed (type 1) and its doctor (role 7)
        Play.equip(10); // the treatment of illness 0 (type 24) and its staff (role 9)
        Play.pauseInPlay();
        // Column 0 of room 10's record is its object's type; 24 treats illness 0.
        assertEquals(24, HospitalSim.roomObjectRecords[0][10][0]);
        int cured = HospitalSim.curedToday, income = HospitalSim.pendingIncome;
        // Cloned, so the cures counted below are only those made after this point.
        int[] treated = HospitalSim.curesByIllness.clone();
        Play.resume();
        Play.playUntil("a cure", () -> HospitalSim.curedToday != cured);
        Play.pause();
        int gone = -1, earned = 0;
        for (int i = 0; i < treated.length; i++) {
            // Each new cure earns the fee of its illness.
            earned += (HospitalSim.curesByIllness[i] - treated[i]) * HospitalSim.treatmentFees[i];
        }
        for (int i = 0; i < HospitalSim.activePatients; i++) {
            // Column 38 is 1 once a patient is cured, 37 once diagnosed; 42 holds its number.
            if (HospitalSim.patients[i][38] == 1) {
                assertEquals(1, HospitalSim.patients[i][37], "cured, and diagnosed first");
                gone = HospitalSim.patients[i][42];
            }
        }
        assertTrue(earned > 0 && gone >= 0);
        assertEquals(income + earned, HospitalSim.pendingIncome, "treatment income");
        Play.resume();
        // Patients number themselves by the day's count (arrivalsToday), so the cured one's number is its own.
        int id = gone;
        // The number is checked rather than the slot, since slots shift as patients leave.
        Play.await("the cured patient to leave", () -> {
            for (int i = 0; i < HospitalSim.activePatients; i++) {
                if (HospitalSim.patients[i][42] == id) return false;
            }
            return true;
        });
    }
}
