/*
 * Builds the greenDAO schema and generates the model classes. NetworkConfig owns many DnsServer
 * rows through their networkId column. Each Network points to at most one NetworkConfig through
 * networkConfigId. The generator writes everything in one pass at the end.
 */
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * The greenDAO schema of com.eltatro.one.model. The build runs this file with greendao-generator on
 * its class path and writes the entities, DAOs, DaoMaster and DaoSession into the folder given as
 * the first argument.
 */
public class ModelSchema {
    public static void main(String[] args) throws Exception {
        // greenDAO writes this version into DaoMaster, which checks it against the database's
        // version on open.
        Schema schema = new Schema(1, "com.eltatro.one.model");
        // Active entities get update, delete and refresh methods, which work only once the entity
        // is attached to a DaoSession.
        schema.enableActiveEntitiesByDefault();

        Entity networkConfig = schema.addEntity("NetworkConfig");
        // Unlike the other two entities, this id is not declared autoincrement.
        networkConfig.addIdProperty();
        networkConfig.addBooleanProperty("routeViaEltaTro").notNull();
        // Holds the int form of a DNS mode, which DNSMode.fromInt turns back into a constant.
        networkConfig.addIntProperty("dnsMode").notNull();

        Entity dnsServer = schema.addEntity("DnsServer");
        dnsServer.addIdProperty().autoincrement();
        // DnsServer.networkId holds the NetworkConfig's id and is what the to-many relation below
        // matches on.
        Property dnsServerNetworkId = dnsServer.addLongProperty("networkId").notNull().getProperty();
        dnsServer.addStringProperty("nameserver");
        // The generated NetworkConfig gets a getDnsServers list loaded through this key.
        networkConfig.addToMany(dnsServer, dnsServerNetworkId).setName("dnsServers");

        Entity network = schema.addEntity("Network");
        network.addIdProperty().autoincrement();
        network.addLongProperty("networkId").notNull();
        // The ID is kept both as a long and as a string.
        network.addStringProperty("networkIdStr");
        network.addStringProperty("networkName");
        // This column may be null, so a Network can exist without a config.
        Property networkConfigId = network.addLongProperty("networkConfigId").getProperty();
        network.addToOne(networkConfig, networkConfigId);

        // args[0] is required; running with no argument throws ArrayIndexOutOfBoundsException
        // before anything is written.
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
