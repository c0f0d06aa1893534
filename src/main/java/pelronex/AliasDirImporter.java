/*
 * Turns one alias-directory block into database rows. accepts checks that the block type is 0xb,
 * reads the parent and owner from the directory header, then walks fixed 76-byte entries. Each
 * entry whose word at entry offset 4 is nonzero is added to a JDBC batch on the shared statement.
 * setBaseOffset must be called before accepts to point reads at the block. The batch counter lives
 * across calls, so flushes and commits come every 301 rows regardless of block boundaries.
 */
package pelronex;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AliasDirImporter extends BaseAcceptor {

    private static final Logger LOG = LoggerFactory.getLogger(AliasDirImporter.class);
    private int baseOffset;
    private BlockBuffer reader = null;
    private final int parentId;
    private Connection conn = null;
    private PreparedStatement statement = null;
    private final long totalSize;
    private int batchCount = 0;

    protected AliasDirImporter(int parentId,
            BlockBuffer bb,
            Connection c,
            PreparedStatement ps,
            long size){
        this.parentId = parentId;
        reader=bb;
        conn=c;
        statement=ps;
        totalSize = size;
    }

    protected void setBaseOffset(int offset){
        baseOffset=offset;
    }
    

    

    @Override
    protected boolean accepts() {
        final long direntBlockNumber = reader.readUInt(baseOffset + 4);
        int blockType = reader.readUShort(baseOffset + 2);
        if (blockType != 0xb) {
            LOG.info("Not aliasdir block. Block# {}", direntBlockNumber);
            return false;

        }
    final int headerSize = 32;
    long dnParent = reader.readUInt(baseOffset + headerSize + 20);
    long dnOwner = reader.readUInt(baseOffset + headerSize + 28);
    int offset = baseOffset + headerSize + 36;
    // entries are 76 bytes each, after the block and directory headers
    int max = ((int) this.totalSize - headerSize - 36) / 76;
    int k = 0;
    
    while (k++ < max) {
        long li = reader.readUInt(offset + 4);

        // Slots whose word at offset 4 is zero produce no row, but offset still moves by 76 so the
        // next slot stays aligned.
        if (li != 0L) {            
            long dnObj = reader.readUInt(offset + 8);
            long dnBefore = reader.readUInt(offset + 12);
            String aliasName = reader.readString(offset + 16, 48);
            long dnHeader = reader.readUInt(offset + 64);
            long dnDescribedAs = reader.readUInt(offset + 68);
            int namespace = reader.readUShort(offset + 72);
            offset += 76;
            try {
                statement.setInt(1, parentId);
                statement.setLong(2, direntBlockNumber);
                statement.setLong(3, dnParent);
                statement.setLong(4, dnOwner);
                statement.setLong(5, dnObj);
                statement.setLong(6, dnBefore);
                statement.setLong(7, dnHeader);
                statement.setLong(8, dnDescribedAs);
                statement.setInt(9, namespace);
                statement.setString(10, aliasName);
                statement.setNull(11, java.sql.Types.VARCHAR);
                statement.addBatch();
                // Pre-increment means the 301st queued row triggers executeBatch and commit, and
                // then the count restarts from zero. Rows still queued when the loop ends are left
                // on the statement.
                if(++batchCount>300){
                    batchCount=0;
                    statement.executeBatch();
                    conn.commit();
                }
            } catch (Exception ex) {
                LOG.error("Exception for insert data for block# {} ,parentNO# {}", direntBlockNumber, dnParent);
                LOG.error("Exception reason: {}", ex.getMessage());
                // Any failure in binding, batching or committing stops the walk at this entry and
                // reports rejection through false.
                return false;
            }
        } else {
            offset += 76;
        }
    }
        return true;

    }
    
}
