/*
 * Reads and writes stored bearer tokens keyed by facility key and system code. Storage is
 * delegated to a data source fixed once in a static initializer. getToken scans every stored
 * record for the pair and returns the first token whose expiry is still in the future. The
 * single-record add updates an existing record for the pair instead of inserting a second one.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;
import jp.co.valviro.bconnect.architecture.repository.ITokenDataSource;
import jp.co.valviro.bconnect.architecture.repository.TokenDataSource;
import jp.co.valviro.bconnect.architecture.repository.db.dao.LoggedInFacilityInvalidValueException;

public class TokenUseCase {

    private static TokenUseCase sInstance;
    /**
     * Shared by all instances and set once, when the class loads.
     */
    private static ITokenDataSource dataSource;

    static {
        TokenUseCase.dataSource = TokenDataSource.getInstance();
    }

    public static TokenUseCase getInstance() {

        if (sInstance == null) {
            sInstance = new TokenUseCase();
        }

        return sInstance;
    }

    public String getToken(String facilityKey, String systemCode) {
        List<TokenEntity> records = dataSource.getAll();
        for (TokenEntity record:records) {
            if (Objects.equals(facilityKey, record.getFacilityKey()) && Objects.equals(systemCode,record.getSystemCode())) {
                Date currentDate = new Date(System.currentTimeMillis());
                // Example: an expiry 1000 ms after now gives a diff of 1000, so the token is
                // returned. An expiry equal to now gives 0, so the record is skipped and the scan
                // continues, possibly ending in null.
                long diff = record.getTokenExpiresIn().getTime() - currentDate.getTime();
                if (diff > 0) {
                    return record.getBearerToken();
                }
            }
        }

        return null;
    }

    public void delete(String facilityKey, String systemCode) {
        dataSource.delete(facilityKey, systemCode);
    }

    public boolean add(TokenEntity record) throws LoggedInFacilityInvalidValueException {

        final List<TokenEntity> records = dataSource.getAll();
        for (TokenEntity target:records) {
            // Both keys are compared with Objects.equals, so two null system codes count as equal.
            // A match overwrites the stored record and returns true without checking the update.
            if (Objects.equals(target.getFacilityKey(), record.getFacilityKey()) && Objects.equals(target.getSystemCode(),record.getSystemCode())) {
                dataSource.update(record);
                return true;
            }
        }
        return dataSource.add(record);
    }

    public boolean add(List<TokenEntity> records) throws LoggedInFacilityInvalidValueException {

        // The bulk add inserts directly, without checking for pairs that are already stored.
        return dataSource.add(records);
    }

    public void update(TokenEntity record) {
        dataSource.update(record);
    }

    public void update(List<TokenEntity> records) {
        dataSource.update(records);
    }
}
