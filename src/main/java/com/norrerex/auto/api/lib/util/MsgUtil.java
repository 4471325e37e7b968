/*
 * Reads and sends test messages on Kafka topics using one static set of client properties shared
 * by every instance. The constructor fills that set with the bootstrap servers from the
 * environment properties, string (de)serializers and a host-based group id. consumeKafka and
 * produceKafka each build a short-lived client from it. consumeKafka polls until a record holding
 * the identifiers appears, saves each match under the output folder and copies requested JSON
 * fields into global variables.
 */
package com.norrerex.auto.api.lib.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norrerex.auto.api.lib.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONObject;
import org.junit.Assert;

public class MsgUtil extends Config {

	public MsgUtil() throws FileNotFoundException, IOException {
		props.put("bootstrap.servers", getEnvPropertyOf("kafka.bootstrap.servers").trim());
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		props.put("auto.offset.reset", "earliest");
		props.put("enable.auto.commit", false);

		props.put("key.serializer", StringSerializer.class.getName());
		props.put("value.serializer", StringSerializer.class.getName());

		// The group id comes from the host name, so each machine reads as its own group;
		// consumeKafka never commits, so with auto commit off a new consumer starts from the
		// earliest offset.
		props.put("group.id", "nt_kaf_" + InetAddress.getLocalHost().getHostName());
	}
	/**
	 * Static, so every constructor call rewrites the same keys for all instances.
	 */
	public static Properties props = new Properties();

	/**
	 * identifier is split on ';': the first part must appear in a record, and the optional second
	 * part must too. Parts after the second are ignored, so "A1;B2" needs both A1 and B2.
	 */
	public boolean consumeKafka(String identifier, String topic) throws IOException, InterruptedException, ParseException {
		String id1 = identifier.split(";")[0];
		String id2 = "";
		if(identifier.split(";").length>1) {
			id2 = identifier.split(";")[1];
			log2Report("Identifier #2 - "+id2);
		}
		if(id1.startsWith("$")) {
			id1= getGlobalVariable(id1).toString();
		}
		// Replaces one %name% pair with that environment property; a null or empty property leaves
		// it as is, e.g. "X%k%Y" with k=7 gives "X7Y".
		if(id1.matches(".*\\%.*\\%.*")) {
			Pattern p = Pattern.compile(".*\\%(.*)\\%.*");
			Matcher m = p.matcher(id1);
			if(m.find()) {
				String pv = getEnvPropertyOf(m.group(1));
				if((pv != null) && (!pv.isEmpty())) {
					id1 = id1.replace("%"+m.group(1)+"%", pv);
				}
			}
		}
		log2Report("Identifier #1 - "+id1);
		String kafkaResponsePath=getTestColumntData("KAFKA_RESPONSE");
		Consumer<Long, String> consumer = new KafkaConsumer<>(props);
		boolean flag=false;
		int i=0;
		consumer.subscribe(Collections.singletonList(topic));
		while (true) {
			String resXtn = "";
			try {
				ConsumerRecords<Long, String> consumerRecords = consumer.poll(20000);
				// Before a match, each empty poll sleeps 1 s until i passes 10, so up to 12 empty
				// polls of 20 s each. After a match, the first empty poll ends the loop. Non-empty
				// polls never advance i.
				if (consumerRecords.isEmpty()) {
					if(!flag) {
						if(i<=10) {
							TimeUnit.SECONDS.sleep(1);
							i++;
						} else
							break;
					} else
						break;
				}
				for (ConsumerRecord<Long, String> rec : consumerRecords) {
					boolean id2Found=true;
					boolean id1Found = !id1.isEmpty() && (rec.value()).contains(id1);
					if(!id2.isEmpty()) {
						id2Found = (!id2.isEmpty()) && (rec.value()).contains(id2); 
					}
					if(rec.value().trim().startsWith("{")) {
						resXtn = ".json";
					} else if(rec.value().trim().startsWith("<")) {
						resXtn = ".xml";
					}

					// An empty id1 never matches. $GV_LAST_MODIFIED_DATE and $GV_UBER_ID are
					// checked only when set.
					if(id1Found && id2Found && (((globalMap.get("$GV_LAST_MODIFIED_DATE")==null) ||  (isMLDtMatch(getGlobalVariable("$GV_LAST_MODIFIED_DATE").toString(),rec.timestamp())))
							&& ((globalMap.get("$GV_UBER_ID")==null) ||  ((rec.value()).contains(getGlobalVariable("$GV_UBER_ID").toString()))))){
						flag=true;
						new File(getOutputFolder()+kafkaResponsePath).mkdirs();
						if(resXtn.equalsIgnoreCase(".json")) {
							// JSON is re-indented by 4 spaces into files like 3_42_response.json
							// (partition, offset). Values starting with neither '{' nor '<' are
							// not saved.
							Files.write(Paths.get(getOutputFolder()+kafkaResponsePath+"/"+rec.partition()+"_"+rec.offset()+"_response"+resXtn), (new JSONObject(rec.value()).toString(4)).getBytes());   
						} if(resXtn.equalsIgnoreCase(".xml")) {
							Files.write(Paths.get(getOutputFolder()+kafkaResponsePath+"/"+rec.partition()+"_"+rec.offset()+"_response"+resXtn), (rec.value()).getBytes()); 
						}
						int COLUMN_INDEX_GLOBAL_VARIABLE = checkNGetColumnIndex("GLOBAL_VARIABLE");
						if(COLUMN_INDEX_GLOBAL_VARIABLE != -1) {
							int count = requestData.length;
							String gv = null;
							String gv_field = null;
							// Row 0 is skipped. Each cell gives a JSON field (text before the
							// first '_') and a variable name ($GV_ plus the last dot segment in
							// upper case), so "id_a.b" stores field id as $GV_B. A field that
							// cannot be read is skipped, and later matches overwrite earlier
							// values.
							for(int g = 1; g < count; g++) {
								gv = requestData[g][COLUMN_INDEX_GLOBAL_VARIABLE];
								gv_field =gv;
								if((gv == null) || (gv.isEmpty()))
									continue;
								if(gv.contains("_"))
									gv_field = gv.split("_")[0].trim();
								if(gv.contains("."))
									gv=gv.split("[.]")[gv.split("[.]").length - 1];

								try {
									String fieldValue = MarkupUtil.readJsonProperty(gv_field, new Gson().fromJson(rec.value(), JsonObject.class), 0);
									setGlobalVariable("$GV_"+gv.toUpperCase(), fieldValue);
								} catch(Exception e) {
									continue;
								}
							}
						}
					} 
				}
			} catch (Exception e) { consumer.close(); Assert.fail(e.getMessage());	
			} 
		}
		consumer.close();
		// Assert.fail throws, so the method returns only after a match, and then always returns
		// true.
		if(!flag)
			Assert.fail("Could not find/read the message from Kafka topic - "+topic+" with identifier - "+id1);
		return flag;
	}

	/**
	 * The whole file becomes one keyless record value, decoded with the platform default charset.
	 * flush blocks until the send completes, before close.
	 */
	public void produceKafka(String topic, String msgFilePath) throws IOException {
		Producer<Long, String> producer = new KafkaProducer<>(props);
		try {
			producer.send(new ProducerRecord<Long, String>(topic, new String(Files.readAllBytes(new File(msgFilePath).toPath()))));
			producer.flush();
		} finally {
			producer.close();
		}
	}
	/**
	 * With a non-empty list, act is ignored and the result is true if any trimmed entry starts
	 * with exp, e.g. [" OK 200"] with "OK". With an empty list, the untrimmed act is tested
	 * instead.
	 */
	public static boolean compareMsgValues(List<String> lst, String act, String exp) {
		if(!(lst.size() == 0)) {
			for(String s: lst) {
				if(s.trim().startsWith(exp))
					return true;
			}
		} else if(act.startsWith(exp)) {
			return true;
		}
		return false;
	}
}
